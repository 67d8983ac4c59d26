// Stand-in for the host platform: the values of a permission dimension a user may act on.
package kd.hr.hbp.common.model;

import java.util.HashSet;
import java.util.Set;

public class DimValueResult {
    private boolean all;
    private Set<String> dimValueIds = new HashSet<>();

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public Set<String> getDimValueIds() {
        return dimValueIds;
    }

    public void setDimValueIds(Set<String> dimValueIds) {
        this.dimValueIds = dimValueIds;
    }
}
