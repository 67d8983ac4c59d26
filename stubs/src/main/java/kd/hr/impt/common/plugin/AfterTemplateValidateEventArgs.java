// Stand-in for the host platform: raised after the host's column check, with the uploaded columns by entity.
package kd.hr.impt.common.plugin;

import java.util.Collection;
import java.util.Map;

import kd.hr.impt.common.dto.ImportContext;

public class AfterTemplateValidateEventArgs extends ImportEventArgs {
    private final Map<String, Collection<String>> entityFields;
    private String errorMsg;

    public AfterTemplateValidateEventArgs(String extParams, ImportContext context, Map<String, Collection<String>> entityFields) {
        super(extParams, context);
        this.entityFields = entityFields;
    }

    public Map<String, Collection<String>> getEntityFields() {
        return entityFields;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
