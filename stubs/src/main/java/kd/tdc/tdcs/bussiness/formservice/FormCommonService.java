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
        }
    }
}
