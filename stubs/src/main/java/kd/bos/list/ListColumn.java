// Stand-in for the host platform: a list column showing one field of the list's entity.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ListColumn extends Control implements IListColumn {
    private String listFieldKey;
    private LocaleString caption;
    private boolean fixed;
    private int visible = 1;

    public ListColumn() {
    }

    public ListColumn(String listFieldKey) {
        this.key = listFieldKey;
        this.listFieldKey = listFieldKey;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    /**
     * This stub ignores the parent group and the parent view key, which the platform's column
     * keeps.
     */
    public void setParent(ListColumnGroup parent) {
    }

    public void setParentViewKey(String parentViewKey) {
    }
}
