/*
 * Reads the current user's organization and dimension data permissions from the platform
 * permission service, under the review application id. Org permissions are copied into the HR
 * authorized-org model as an all-org flag plus the org list. For dimension values, a null value
 * set from the service means unrestricted.
 */
package kd.tdc.oatr.bussiness.application.ext;

import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.tdc.oatr.common.utils.ReviewPermUtils;

/**
 * 当前用户的组织数据权限
 */
public class PermissionExternalService {
    /**
     * 当前用户在该实体、权限项下有权限的行政组织
     */
    public AuthorizedOrgResult getUserAdminOrgs(String entityNumber, String permItemId, String orgPropKey,
            Map<String, Object> params) {
        HasPermOrgResult permOrgs = getAllPermOrgs(entityNumber, permItemId);
        AuthorizedOrgResult result = new AuthorizedOrgResult();
        result.setHasAllOrgPerm(permOrgs.hasAllOrgPerm());
        result.setHasPermOrgs(permOrgs.getHasPermOrgs());
        return result;
    }

    /**
     * The user id comes from the current request context, so this must run inside a request.
     * getUserAdminOrgs builds on this result.
     */
    public HasPermOrgResult getAllPermOrgs(String entityNumber, String permItemId) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), ReviewPermUtils.APP_ID,
                entityNumber, permItemId);
    }

    /**
     * 当前用户在该实体、权限项下可用的维度（如 empgroup）值；不受限时 isAll 为true
     */
    public DimValueResult getDimValueResult(String entityNumber, String permItemId, String dimPropKey) {
        Set<String> values = PermissionServiceHelper.getDimValues(RequestContext.get().getCurrUserId(),
                ReviewPermUtils.APP_ID, entityNumber, permItemId, dimPropKey);
        DimValueResult result = new DimValueResult();
        // A null set means no restriction, so isAll is true and no ids are set. An empty set is a
        // restriction to nothing: isAll stays false and the id set is empty.
        result.setAll(values == null);
        if (values != null) {
            result.setDimValueIds(values);
        }
        return result;
    }
}
