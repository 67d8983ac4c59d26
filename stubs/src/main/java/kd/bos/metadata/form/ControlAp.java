// Stand-in for the host platform: a control's design metadata.
package kd.bos.metadata.form;

public class ControlAp {
    public void setKey(String key) {
    }

    public void setName(String name) {
    }
}
