// Stand-in for the host platform: the org tree's root, as a caller sets it (default org 1).
package kd.bos.servicehelper.org;

public final class OrgUnitServiceHelper {
    private static long rootOrgId = 1L;

    private OrgUnitServiceHelper() {
    }

    public static long getRootOrgId() {
        return rootOrgId;
    }

    public static void setRootOrgId(long orgId) {
        rootOrgId = orgId;
    }
}
