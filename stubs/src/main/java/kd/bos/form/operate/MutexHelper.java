// Stand-in for the host platform: data mutex locks, held as rows of bos_datalock with their owner user.
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class MutexHelper {
    private static final HRBaseServiceHelper LOCKS = new HRBaseServiceHelper("bos_datalock");
    /** Locks a page took, released with the page. */
    private static final Map<String, List<Object>> PAGE_LOCKS = new ConcurrentHashMap<>();

    private MutexHelper() {
    }

    /** Takes the lock for the view's page; refused with the holder in the message when another user holds it. */
    public static boolean require(IFormView view, MutexLockInfo info, StringBuilder message) {
        Object lockId = take(info.getEntityNumber(), info.getDataObjId(), info.getOperationKey(), message);
        if (lockId == null) {
            return false;
        }
        PAGE_LOCKS.computeIfAbsent(view.getPageId(), key -> new ArrayList<>()).add(lockId);
        return true;
    }

    public static boolean require(String entityNumber, Object dataObjId, String operationKey, StringBuilder message) {
        return take(entityNumber, String.valueOf(dataObjId), operationKey, message) != null;
    }

    /** Releases the locks the view's page took. */
    public static void release(IFormView view) {
        List<Object> lockIds = PAGE_LOCKS.remove(view.getPageId());
        if (lockIds != null) {
            lockIds.forEach(LOCKS::delete);
        }
    }

    public static boolean release(String entityNumber, String operationKey, String dataObjId) {
        DynamicObject lock = find(entityNumber, dataObjId, operationKey);
        if (lock == null || lock.getLong("user.id") != RequestContext.get().getCurrUserId()) {
            return false;
        }
        LOCKS.delete(lock.getPkValue());
        return true;
    }

    private static synchronized Object take(String entityNumber, String dataObjId, String operationKey, StringBuilder message) {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject lock = find(entityNumber, dataObjId, operationKey);
        if (lock != null) {
            if (lock.getLong("user.id") == userId) {
                return lock.getPkValue();
            }
            DynamicObject holder = lock.getDynamicObject("user");
            message.append(String.format("%s 正在编辑该数据，请稍后再试。", holder.getString("name") == null ? holder.getPkValue() : holder.getString("name")));
            return null;
        }
        lock = LOCKS.generateEmptyDynamicObject();
        lock.set("entitykey", entityNumber);
        lock.set("objectid", dataObjId);
        lock.set("operationkey", operationKey);
        lock.set("user", DataStore.loadReference("bos_user", userId));
        return LOCKS.save(lock);
    }

    private static DynamicObject find(String entityNumber, String dataObjId, String operationKey) {
        return LOCKS.queryOne("", new QFilter[] {new QFilter("entitykey", "=", entityNumber),
                new QFilter("objectid", "=", dataObjId), new QFilter("operationkey", "=", operationKey)});
    }
}
