// Stand-in for the host platform: one column of an exported sheet (the row map key and its caption).
package kd.hr.hbp.business.servicehelper;

public class HRExportHeadObject {
    private String fieldAlias;
    private String displayName;

    public HRExportHeadObject() {
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
