// Stand-in for the host platform: a button's design metadata.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp {
    private int buttonStyle;
    private String customeStyles;
    private final Map<String, Object> styles = new LinkedHashMap<>();

    public int getButtonStyle() {
        return buttonStyle;
    }

    public void setButtonStyle(int buttonStyle) {
        this.buttonStyle = buttonStyle;
    }

    public String getCustomeStyles() {
        return customeStyles;
    }

    public void setCustomeStyles(String customeStyles) {
        this.customeStyles = customeStyles;
    }

    /** Layout settings (grow, margins, paddings, width) by name. */
    public Map<String, Object> getStyles() {
        return styles;
    }
}
