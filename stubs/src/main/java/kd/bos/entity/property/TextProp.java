// Stand-in for the host platform: a text field with its maximum length (metadata type "text" or "text:LENGTH").
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    /** The length a text field has when its metadata names none. */
    public static final int DEFAULT_MAX_LENGTH = 255;

    private final int maxLenth;
    private boolean dbIgnore;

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
}
