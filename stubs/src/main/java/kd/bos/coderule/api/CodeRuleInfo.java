// Stand-in for the host platform: a numbering rule of an entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private String bizObjectId;
    private String prefix;

    public String getBizObjectId() {
        return bizObjectId;
    }

    public void setBizObjectId(String bizObjectId) {
        this.bizObjectId = bizObjectId;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
