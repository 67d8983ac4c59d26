// Stand-in for the host platform: the sibling tdcs module's form helpers.
package kd.tdc.tdcs.bussiness.formservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class FormCommonService {
    /** Marks the properties unchanged, so that they alone raise no unsaved-data prompt. */
    public void setPropertyNotDataChanged(IDataModel model, String... propKeys) {
        DynamicObject dataEntity = model.getDataEntity();
        for (String key : propKeys) {
            dataEntity.getDataEntityState().setDirty(key, false);
            // an entry's rows, and a field of an entry on each of its rows
            for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property : dataEntity.getDynamicObjectType().getProperties()) {
                if (property instanceof kd.bos.entity.property.EntryProp) {
                    for (DynamicObject row : dataEntity.getDynamicObjectCollection(property.getName())) {
                        if (property.getName().equals(key)) {
                            row.getDataEntityState().clearDirty();
                        } else {
                            row.getDataEntityState().setDirty(key, false);
                        }
                    }
                }
            }
        }
    }

    /** Freezes the list's columns from the first up to the column of the given field. */
    public void beforeCreateListColumns(kd.bos.form.events.BeforeCreateListColumnsArgs args, String fixedUpToFieldKey) {
        for (kd.bos.list.IListColumn column : args.getListColumns()) {
            column.setFixed(true);
            if (fixedUpToFieldKey != null && fixedUpToFieldKey.equals(column.getListFieldKey())) {
                break;
            }
        }
    }
}
