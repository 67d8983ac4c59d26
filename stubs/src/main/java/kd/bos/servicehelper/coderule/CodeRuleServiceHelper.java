// Stand-in for the host platform: numbering rules, as a caller configures them.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public final class CodeRuleServiceHelper {
    private static final Map<String, CodeRuleInfo> RULES = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    /** Configures (or with null removes) the numbering rule of an entity. */
    public static void setCodeRule(String entity, CodeRuleInfo rule) {
        if (rule == null) {
            RULES.remove(entity);
        } else {
            RULES.put(entity, rule);
        }
    }

    public static CodeRuleInfo getCodeRule(String entity, DynamicObject object, String orgId) {
        return RULES.get(entity);
    }
}
