// Stand-in for the host platform: one column of an exported sheet (the row map key and its caption).
package kd.hr.hbp.business.servicehelper;

public class HRExportHeadObject {
    private String key;
    private String name;

    public HRExportHeadObject() {
    }

    public HRExportHeadObject(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
