/*
 * Checks the current request user's function permissions within one fixed application, and formats
 * a localized no-permission message. One shared instance serves all callers.
 */
package kd.tdc.oatr.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 人才盘点应用下当前用户的功能权限
 */
public final class ReviewPermUtils {
    /**
     * 人才盘点应用
     */
    public static final String APP_ID = "32J2T2KEXE6T";
    /**
     * 查询权限项
     */
    public static final String QUERY_PERM_ITEM = "47150e89000000ac";

    private static final ReviewPermUtils INSTANCE = new ReviewPermUtils();

    private ReviewPermUtils() {
    }

    public static ReviewPermUtils getInstance() {
        return INSTANCE;
    }

    /**
     * 当前用户是否有该表单的查询权限
     */
    public boolean hasPerm(String formId) {
        return hasPerm(formId, QUERY_PERM_ITEM);
    }

    public boolean hasPerm(String formId, String permItemId) {
        // Only a result of exactly 1 counts as permitted; any other value from the permission
        // service is treated as no permission.
        return PermissionServiceHelper.checkFunctionPermission(RequestContext.get().getCurrUserId(), APP_ID, formId,
                permItemId) == 1;
    }

    /**
     * 无权限提示
     */
    public String getNoPermTip(String objectName, String permItemName) {
        // The localized pattern uses the positional %1$s and %2$s, so a translation may reorder
        // the object name and the permission name.
        return String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "ReviewPermUtils_0",
                "tdc-oatr-common"), objectName, permItemName);
    }
}
