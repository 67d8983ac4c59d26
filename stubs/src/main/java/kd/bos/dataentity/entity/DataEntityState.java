// Stand-in for the host platform: which properties of an object were changed.
package kd.bos.dataentity.entity;

import java.util.LinkedHashSet;
import java.util.Set;

public class DataEntityState {
    private final Set<String> dirty = new LinkedHashSet<>();
    private boolean fromDatabase;
    private final java.util.Map<Integer, Boolean> bizChanged = new java.util.HashMap<>();

    public void setDirty(String property, boolean isDirty) {
        if (isDirty) {
            dirty.add(property);
        } else {
            dirty.remove(property);
        }
    }

    public boolean isDirty(String property) {
        return dirty.contains(property);
    }

    public Set<String> getDirtyProperties() {
        return dirty;
    }

    /** Marks the property at that ordinal as changed by the user (true) or not (false). */
    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.put(ordinal, changed);
    }

    /** Whether the property at that ordinal counts as changed by the user; true unless set otherwise. */
    public boolean isBizChanged(int ordinal) {
        return bizChanged.getOrDefault(ordinal, Boolean.TRUE);
    }

    /** Whether the object was read from or written to the store. */
    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void clearDirty() {
        dirty.clear();
    }
}
