/*
 * After data is bound, updates the metadata of the "number" control with an item map whose
 * emptytip entry is null.
 */
package kd.tdc.oatr.formplugin.web.evaluateitem;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class EvaluationItemEdit extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        Map<String, Object> ctl = Maps.newHashMapWithExpectedSize(1);
        HashMap<String, Object> itemMap = new HashMap<>();
        itemMap.put("emptytip", null);
        ctl.put("item", itemMap);
        getView().updateControlMetadata("number", ctl);
    }

}
