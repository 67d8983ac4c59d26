// Stand-in for the host platform: a list control's focus: the field of the clicked cell.
package kd.bos.list;

public class EntryState {
    private String focusField;

    public String getFocusField() {
        return focusField;
    }

    public void setFocusField(String focusField) {
        this.focusField = focusField;
    }
}
