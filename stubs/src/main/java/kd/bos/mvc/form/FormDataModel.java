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

    /** Creates one entry row per value set, filling the values as initial data (no change events). */
    public int[] batchCreateNewEntryRow(String entry, kd.bos.entity.datamodel.TableValueSetter setter) {
        int[] rows = batchCreateNewEntryRow(entry, setter.getCount());
        beginInit();
        try {
            setter.getValues().forEach((field, values) -> {
                for (int i = 0; i < values.size(); i++) {
                    setValue(field, values.get(i), rows[i]);
                }
            });
        } finally {
            endInit();
        }
        return rows;
    }
}
