// Stand-in for the host platform: a multi-language text; loads its default text.
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
    private final String description;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
    }

    public String loadKDString() {
        return description;
    }
}
