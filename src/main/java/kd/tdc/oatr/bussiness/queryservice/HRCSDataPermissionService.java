/*
 * Asks the platform permission service for the data rule a user has on review objects, using the
 * app id and query permission item held in ReviewPermUtils.
 */
package kd.tdc.oatr.bussiness.queryservice;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tdc.oatr.common.utils.ReviewPermUtils;

/**
 * 盘点对象的数据权限
 */
public class HRCSDataPermissionService {
    private static final String ENTITY_REVIEWOBJECT = "oatr_reviewobject";

    /**
     * 用户对盘点对象的数据规则过滤条件，没有规则时为null
     */
    public QFilter getDataRule(long userId) {
        // The entity is fixed to oatr_reviewobject, so this rule is meant only for review object
        // queries.
        return PermissionServiceHelper.getDataRule(userId, ReviewPermUtils.APP_ID, ENTITY_REVIEWOBJECT,
                ReviewPermUtils.QUERY_PERM_ITEM);
    }
}
