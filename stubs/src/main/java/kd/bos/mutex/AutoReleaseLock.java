// Stand-in for the host platform: locks registered to be released when the user's session ends (here no session ends, so the pages release them).
package kd.bos.mutex;

public final class AutoReleaseLock {
    private AutoReleaseLock() {
    }

    public static AutoReleaseLock create() {
        return new AutoReleaseLock();
    }

    public void register(String dataObjId, String entityNumber, String operationKey) {
    }
}
