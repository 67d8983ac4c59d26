// Stand-in for the host platform: the key of an application's parameters.
package kd.bos.entity.param;

public class AppParam {
    private final String appId;

    public AppParam(String appId, Long orgId) {
        this(appId, null, orgId, null);
    }

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
