// Stand-in for the host platform: a text field with its maximum length (metadata type "text" or "text:LENGTH").
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    /** The length a text field has when its metadata names none. */
    public static final int DEFAULT_MAX_LENGTH = 255;

    private final int maxLenth;
    private boolean dbIgnore;
    private kd.bos.dataentity.entity.LocaleString displayName;
    private String alias;

    public TextProp() {
        this(null, DEFAULT_MAX_LENGTH);
    }

    public TextProp(String name, int maxLenth) {
        super(name, "text");
        this.maxLenth = maxLenth;
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The database column name; empty for a field not stored. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
