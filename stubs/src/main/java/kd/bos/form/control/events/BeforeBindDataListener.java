// Stand-in for the host platform: listens to a control about to bind its data.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface BeforeBindDataListener {
    void beforeBindData(EventObject e);
}
