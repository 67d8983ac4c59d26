// Stand-in for the host platform: which properties of an object were changed.
package kd.bos.dataentity.entity;

import java.util.LinkedHashSet;
import java.util.Set;

public class DataEntityState {
    private final Set<String> dirty = new LinkedHashSet<>();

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

    public void clearDirty() {
        dirty.clear();
    }
}
