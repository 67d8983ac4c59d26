package kd.tdc.oatr.formplugin.web.activity;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * Fills a popup's "entryentity" with review objects when its data is created. The
 * "list_select_review_objs" custom parameter arrives as a list of ids; the entry is cleared and
 * then one row per id, holding that id in "reviewobject", is created in a single batch.
 */
public class ReviewObjectListPopPlugin extends HRDynamicFormBasePlugin  {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<Long> customParam = (List<Long>) formShowParameter.getCustomParam("list_select_review_objs");
        //设置被评估人
        setEntryReviewObjectValue(customParam);
    }

    private void setEntryReviewObjectValue(List<Long> customParam) {
        // Clearing first means the entry holds only the passed ids, one row each.
        this.getModel().deleteEntryData("entryentity");
        TableValueSetter tableValueSetter = new TableValueSetter();
        customParam.forEach(id -> {
            tableValueSetter.addField("reviewobject", id);

        });
        FormDataModel model = (FormDataModel) this.getModel();
        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
    }

}
