package kd.tdc.oatr;

import org.junit.Before;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Does the host's part in tests: a clean store and context per test, rows put in the store, forms
 * and lists opened with their plug-ins, a list picker answered by the user.
 */
public abstract class HostTestSupport {
    @Before
    public void resetHost() {
        DataStore.clear();
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(1L);
        PermissionServiceHelper.setPermOrgs(1L, null);
        PermissionServiceHelper.reset();
        CodeRuleServiceHelper.setCodeRule("oatr_evaluationitem", null);
    }

    /** Saves a new row of the entity with the given property/value pairs. */
    protected static DynamicObject save(String entity, Object... propertyValues) {
        DynamicObject object = EntityMetadataCache.getDataEntityType(entity).createInstance();
        for (int i = 0; i < propertyValues.length; i += 2) {
            object.set((String) propertyValues[i], propertyValues[i + 1]);
        }
        DataStore.save(object);
        return object;
    }

    protected static FormView openNew(String formId) {
        return open(formId, null, OperationStatus.ADDNEW);
    }

    protected static FormView open(String formId, Object pk, OperationStatus status) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(status);
        return FormView.open(parameter);
    }

    protected static ListView openList(String entity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        return ListView.open(parameter);
    }

    /** The last form the view showed with that number, or null. */
    protected static FormShowParameter shown(FormView view, String formId) {
        for (int i = view.getShownForms().size() - 1; i >= 0; i--) {
            if (formId.equals(view.getShownForms().get(i).getFormId())) {
                return view.getShownForms().get(i);
            }
        }
        return null;
    }

    /** Opens the form the view showed last with that number, as the host would: with the plug-ins its metadata registers. */
    protected static FormView openShown(FormView view, String formId) {
        FormShowParameter shown = shown(view, formId);
        return shown instanceof ListShowParameter ? ListView.open((ListShowParameter) shown) : FormView.open(shown);
    }

    /** The user picks rows in the list the form showed last, and confirms. */
    protected static ListView pick(FormView parent, Object... pks) {
        ListView picker = ListView.open((ListShowParameter) parent.getLastShownForm());
        picker.setSelectedRows(pks);
        picker.returnDataToParent(picker.getSelectedRows());
        picker.close();
        return picker;
    }
}
