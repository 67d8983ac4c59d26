// Stand-in for the host platform: a group of list columns shown under one caption.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Container;
import kd.bos.form.control.Control;

public class ListColumnGroup extends Container {
    private int visible = 1;
    private final List<Control> items = new ArrayList<>();

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * This stub ignores the caption and the parent view key, which the platform's group keeps for
     * showing over its columns.
     */
    public void setName(LocaleString name) {
    }

    public void setParentViewKey(String parentViewKey) {
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public List<Control> getItems() {
        return items;
    }
}
