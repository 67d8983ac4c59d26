// Stand-in for the host platform: users' permissions, as a caller sets them (a user not set holds every permission in all orgs).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public final class PermissionServiceHelper {
    private static final Map<Long, List<Long>> PERM_ORGS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> DENIED = new ConcurrentHashMap<>();
    private static final Map<String, QFilter> DATA_RULES = new ConcurrentHashMap<>();
    private static final Map<String, java.util.Set<String>> DIM_VALUES = new ConcurrentHashMap<>();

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

    /** Takes a function permission (user, entity, perm item) away, or gives it back. */
    public static void setFunctionPermission(long userId, String entityNum, String permItemId, boolean granted) {
        if (granted) {
            DENIED.remove(userId + "|" + entityNum + "|" + permItemId);
        } else {
            DENIED.put(userId + "|" + entityNum + "|" + permItemId, Boolean.TRUE);
        }
    }

    /** Whether the user holds the permission item on the entity. */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return checkFunctionPermission(userId, appId, entityNum, permItemId) == 1;
    }

    /** 1 when the user holds the permission item on the entity, otherwise 0. */
    public static int checkFunctionPermission(long userId, String appId, String entityNum, String permItemId) {
        return DENIED.containsKey(userId + "|" + entityNum + "|" + permItemId) ? 0 : 1;
    }

    /** Limits the rows of an entity a user may see; null removes the rule. */
    public static void setDataRule(long userId, String entityNum, QFilter rule) {
        if (rule == null) {
            DATA_RULES.remove(userId + "|" + entityNum);
        } else {
            DATA_RULES.put(userId + "|" + entityNum, rule);
        }
    }

    /** The user's data rule on the entity, or null when none was set. */
    public static QFilter getDataRule(long userId, String appId, String entityNum, String permItemId) {
        return DATA_RULES.get(userId + "|" + entityNum);
    }

    /** Limits a user to these values of a permission dimension (a field of the entity); null removes the limit. */
    public static void setDimValues(long userId, String entityNum, String dimPropKey, java.util.Set<String> valueIds) {
        if (valueIds == null) {
            DIM_VALUES.remove(userId + "|" + entityNum + "|" + dimPropKey);
        } else {
            DIM_VALUES.put(userId + "|" + entityNum + "|" + dimPropKey, valueIds);
        }
    }

    /** The values of the dimension the user is limited to, or null when the user holds all of them. */
    public static java.util.Set<String> getDimValues(long userId, String appId, String entityNum, String permItemId,
            String dimPropKey) {
        return DIM_VALUES.get(userId + "|" + entityNum + "|" + dimPropKey);
    }

    /** Forgets the function permissions and data rules set by callers. */
    public static void reset() {
        DENIED.clear();
        DATA_RULES.clear();
        DIM_VALUES.clear();
    }
}
