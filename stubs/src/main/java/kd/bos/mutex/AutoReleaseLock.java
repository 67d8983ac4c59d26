// Stand-in for the host platform: locks registered to be released when the user's session ends.
package kd.bos.mutex;

import java.util.ArrayList;
import java.util.List;

public final class AutoReleaseLock {
    private static final List<String[]> REGISTERED = new ArrayList<>();

    private AutoReleaseLock() {
    }

    public static AutoReleaseLock create() {
        return new AutoReleaseLock();
    }

    public void register(String dataObjId, String entityNumber, String operationKey) {
        synchronized (REGISTERED) {
            REGISTERED.add(new String[] {dataObjId, entityNumber, operationKey});
        }
    }

    /** The locks registered so far: {dataObjId, entityNumber, operationKey}. */
    public static List<String[]> getRegistered() {
        synchronized (REGISTERED) {
            return new ArrayList<>(REGISTERED);
        }
    }
}
