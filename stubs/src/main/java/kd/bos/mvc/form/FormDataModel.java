// Stand-in for the host platform: the model the host makes for a form.
package kd.bos.mvc.form;

import java.util.List;
import java.util.function.Supplier;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;

public class FormDataModel extends AbstractFormDataModel {
    public FormDataModel(MainEntityType type, Supplier<List<? extends IDataModelChangeListener>> listeners) {
        super(type, listeners);
    }
}
