// Stand-in for the host platform: a reference to a row of another entity; a pk set on it is loaded from the store.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata");
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        return DataStore.loadReference(baseEntityId, value);
    }

    /** The field's core filter from its metadata; the metadata here declares none, so the list is empty. */
    public java.util.List<kd.bos.orm.query.QFilter> buildCoreFilterByString(kd.bos.entity.datamodel.IDataModel model) {
        return new java.util.ArrayList<>();
    }
}
