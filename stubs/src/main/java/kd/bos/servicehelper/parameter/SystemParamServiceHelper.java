// Stand-in for the host platform: application parameters, as a caller sets them (unset: null).
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public final class SystemParamServiceHelper {
    private static final Map<String, Object> PARAMS = new ConcurrentHashMap<>();

    private SystemParamServiceHelper() {
    }

    public static void setAppParameter(String appId, String key, Object value) {
        if (value == null) {
            PARAMS.remove(appId + "|" + key);
        } else {
            PARAMS.put(appId + "|" + key, value);
        }
    }

    public static void clear() {
        PARAMS.clear();
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return PARAMS.get(param.getAppId() + "|" + key);
    }
}
