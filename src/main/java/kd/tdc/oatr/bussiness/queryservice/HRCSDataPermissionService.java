package kd.tdc.oatr.bussiness.queryservice;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 盘点对象的数据权限
 */
public class HRCSDataPermissionService {
    private static final String APP_ID = "32J2T2KEXE6T";
    private static final String ENTITY_REVIEWOBJECT = "oatr_reviewobject";
    /**
     * 查询权限项
     */
    private static final String QUERY_PERM_ITEM = "47150e89000000ac";

    /**
     * 用户对盘点对象的数据规则过滤条件，没有规则时为null
     */
    public QFilter getDataRule(long userId) {
        return PermissionServiceHelper.getDataRule(userId, APP_ID, ENTITY_REVIEWOBJECT, QUERY_PERM_ITEM);
    }
}
