// Stand-in for the host platform: a front-end component; the data pushed to it is recorded on the view.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    public void setData(Object data) {
        record().getControlData().put(key, data);
    }

    /** The lock expression the form's metadata gives the control (statuses it is locked in). */
    public String getLock() {
        return record().getMeta().getControlSpec(key).getString("lock");
    }
}
