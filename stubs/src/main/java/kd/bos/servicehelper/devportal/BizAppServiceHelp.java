// Stand-in for the host platform: the application a form belongs to, as a caller registered it (null when not registered).
package kd.bos.servicehelper.devportal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BizAppServiceHelp {
    private static final Map<String, String> APP_IDS = new ConcurrentHashMap<>();

    private BizAppServiceHelp() {
    }

    public static void setAppId(String formNumber, String appId) {
        APP_IDS.put(formNumber, appId);
    }

    public static String getAppIdByFormNum(String formNumber) {
        return APP_IDS.get(formNumber);
    }
}
