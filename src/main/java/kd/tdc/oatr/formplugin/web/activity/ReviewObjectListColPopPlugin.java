/*
 * Fills a popup's "entryentity" with review objects and their collaborators when its data is
 * created. The "list_select_review_objs" custom parameter arrives as a JSON string, is read into
 * CollaboratorObject items, and each item becomes one row holding its object id in "reviewobject"
 * and its collaborator id in "user", all created in a single batch.
 */
package kd.tdc.oatr.formplugin.web.activity;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.mvc.form.FormDataModel;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.common.bo.CollaboratorObject;
import kd.tdc.oatr.common.utils.JsonUtils;

public class ReviewObjectListColPopPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String objListStr = (String) formShowParameter.getCustomParam("list_select_review_objs");
        List<CollaboratorObject> objList = JsonUtils.toObject(objListStr, new TypeReference<List<CollaboratorObject>>() {
        });
        setEntryReviewObjectValue(objList);
    }


    private void setEntryReviewObjectValue(List<CollaboratorObject> customParam) {
        TableValueSetter tableValueSetter = new TableValueSetter();
        // Each item adds one value to each of the two fields, so row i gets the object and user of
        // item i.
        customParam.forEach(
                obj -> {
                    tableValueSetter.addField("reviewobject", obj.getObjId());
                    tableValueSetter.addField("user", obj.getCollId());
                }
        );
        FormDataModel model = (FormDataModel) this.getModel();
        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
    }

}
