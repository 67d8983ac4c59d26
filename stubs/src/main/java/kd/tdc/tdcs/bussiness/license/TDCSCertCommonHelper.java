// Stand-in for the host platform: the licence server of the sibling tdcs module; it always refuses.
package kd.tdc.tdcs.bussiness.license;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TDCSCertCommonHelper {
    private static final String MESSAGE = "许可校验不通过：未连接许可服务。";

    private TDCSCertCommonHelper() {
    }

    /** Always forbidden: {"infoType": "FORBIDDEN", "message": ...}. */
    public static Map<String, Object> verifyCert(String appId, String entityNumber) {
        Map<String, Object> result = new HashMap<>();
        result.put("infoType", "FORBIDDEN");
        result.put("message", MESSAGE);
        return result;
    }

    /** Always forbidden: {"STATE": "FORBID", "DATA": {"message": ...}}. */
    public static Map<String, Object> verifyCertByPersonId(String appId, String entityNumber, List<Long> personIds) {
        Map<String, Object> data = new HashMap<>();
        data.put("message", MESSAGE);
        Map<String, Object> result = new HashMap<>();
        result.put("STATE", "FORBID");
        result.put("DATA", data);
        return result;
    }
}
