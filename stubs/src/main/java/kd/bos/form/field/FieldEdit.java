// Stand-in for the host platform: the editor of a field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public IDataEntityProperty getProperty() {
        return view.getModel().getProperty(key);
    }
}
