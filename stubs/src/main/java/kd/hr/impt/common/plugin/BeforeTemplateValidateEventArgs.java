// Stand-in for the host platform: raised before an uploaded file's columns are checked; ignored columns are not checked.
package kd.hr.impt.common.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hr.impt.common.dto.ImportContext;

public class BeforeTemplateValidateEventArgs extends ImportEventArgs {
    private Map<String, List<String>> ignoreValidateMap = new HashMap<>();

    public BeforeTemplateValidateEventArgs(String extParams, ImportContext context) {
        super(extParams, context);
    }

    public Map<String, List<String>> getIgnoreValidateMap() {
        return ignoreValidateMap;
    }

    public void setIgnoreValidateMap(Map<String, List<String>> ignoreValidateMap) {
        this.ignoreValidateMap = ignoreValidateMap;
    }
}
