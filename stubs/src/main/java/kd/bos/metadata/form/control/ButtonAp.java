// Stand-in for the host platform: a button's design metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp {
    public void setButtonStyle(int buttonStyle) {
    }

    public void setCustomeStyles(String customeStyles) {
    }
}
