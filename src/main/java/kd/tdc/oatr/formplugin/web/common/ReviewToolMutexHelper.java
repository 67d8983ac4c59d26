/*
 * Takes and releases a per-record operation lock through the platform MutexHelper, and logs each
 * result. It queries the "bos_datalock" table directly to learn who holds locks on a set of
 * records. A lock is identified by entity key, record id and operation key. Release and check both
 * pass the record id as a string.
 */
package kd.tdc.oatr.formplugin.web.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 数据锁
 */
public class ReviewToolMutexHelper {

    private static final Log logger = LogFactory.getLog(ReviewToolMutexHelper.class);
    /**
     * One shared helper over the platform lock table, created once with the class. The constants
     * below name that table's columns.
     */
    private static final HRBaseServiceHelper DATA_LOCK_HELPER = new HRBaseServiceHelper("bos_datalock");
    private static final String OPERATE_KEY = "operationkey";
    private static final String ENTITY_ID = "entitykey";
    private static final String PK_ID = "objectid";
    private static final String DATA_LOCK_USER = "user";

    private ReviewToolMutexHelper() {
    }

    /**
     * 获取锁
     */
    public static boolean requireMutex(String entityId, Object pkId, String operateKey, StringBuilder stringBuilder) {
        // Returns false when the lock is already held, and the call is logged either way so lock
        // contention can be traced.
        boolean require = MutexHelper.require(entityId, pkId, operateKey, stringBuilder);
        logger.info("【requireMutex】entityId;{},pkId:{},operateKey:{},result:{}", entityId,pkId, operateKey, require);
        return require;
    }

    /**
     * 释放锁
     */
    public static void releaseMutex(String entityId, Long pkId, String operateKey) {
        // The argument order differs from require: the operation key comes before the id, and the
        // id is passed as a String. A null pkId becomes "null".
        boolean release = MutexHelper.release(entityId,  operateKey,String.valueOf(pkId));
        logger.info("【releaseMutex】entityId:{},pkId:{},operateKey:{},result:{}", entityId, pkId, operateKey, release);
    }

    /**
     * 判断是否存在锁,若存在则返回加锁人信息
     */
    public static DynamicObject[] checkHasMutex(String entityId, List<Object> pkIdLIst, String operateKey) {
        List<String> idStrList=new ArrayList<>();
        // Ids are converted with String.valueOf, so a Long 1001 becomes "1001" in the objectid
        // in-filter.
        pkIdLIst.forEach(pkId-> idStrList.add(String.valueOf(pkId)));
        QFilter operateKeyQFilter = new QFilter(OPERATE_KEY,"=",operateKey);
        QFilter entityKeyQFilter = new QFilter(ENTITY_ID,"=",entityId);
        QFilter objectIdQFilter = new QFilter(PK_ID,"in",idStrList);
        // All three filters must match. Each lock row found yields an object loaded with only the
        // user field, identifying the holder.
        return DATA_LOCK_HELPER.query(DATA_LOCK_USER, new QFilter[]{objectIdQFilter,operateKeyQFilter,entityKeyQFilter});
    }
}
