// Stand-in for the host platform: finds the extensions registered for an extension point; no customer extension is registered here.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;

public final class HRPlugInProxyFactory {
    private HRPlugInProxyFactory() {
    }

    public static <T> HRPluginProxy<T> create(Object target, Class<T> type, String extensionPoint, Object filter) {
        return new HRPluginProxy<>(new ArrayList<>());
    }
}
