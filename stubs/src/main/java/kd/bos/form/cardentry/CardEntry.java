// Stand-in for the host platform: a card entry; per-row visibility of its children is recorded.
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private final Map<String, Boolean> childVisible = new HashMap<>();

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String child : keys) {
            childVisible.put(row + ":" + child, visible);
        }
    }

    /** Whether a child control of a card row was last set visible (default true). */
    public boolean isChildVisible(int row, String child) {
        return childVisible.getOrDefault(row + ":" + child, Boolean.TRUE);
    }
}
