// Stand-in for the host platform: users' permissions, as a caller sets them (a user not set holds every permission in all orgs).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.permission.api.HasPermOrgResult;

public final class PermissionServiceHelper {
    private static final Map<Long, List<Long>> PERM_ORGS = new ConcurrentHashMap<>();

    private PermissionServiceHelper() {
    }

    /** Limits a user's permissions to these orgs; null gives the user every org again. */
    public static void setPermOrgs(long userId, List<Long> orgIds) {
        if (orgIds == null) {
            PERM_ORGS.remove(userId);
        } else {
            PERM_ORGS.put(userId, new ArrayList<>(orgIds));
        }
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgs = PERM_ORGS.get(userId);
        return new HasPermOrgResult(orgs == null, orgs);
    }
}
