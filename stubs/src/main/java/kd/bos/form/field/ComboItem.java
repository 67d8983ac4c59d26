// Stand-in for the host platform: one offered item of a combo field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private LocaleString caption;
    private String value;
    private boolean disable;
    private boolean itemVisible = true;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }

    /** Items are equal by caption text and value. */
    @Override
    public boolean equals(Object other) {
        return other instanceof ComboItem && java.util.Objects.equals(String.valueOf(caption), String.valueOf(((ComboItem) other).caption))
                && java.util.Objects.equals(value, ((ComboItem) other).value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(String.valueOf(caption), value);
    }
}
