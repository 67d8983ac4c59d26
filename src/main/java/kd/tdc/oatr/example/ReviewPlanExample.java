package kd.tdc.oatr.example;

import java.util.Date;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;

/**
 * The start: does the host's part for the review plan form. It puts two orgs in the store, opens
 * oatr_reviewplans (its metadata registers ReviewPlanEdit), adds a key event through the oatr_keyeventdlg
 * dialog (KeyEventPlugin), picks
 * the org scope, saves, and prints the entry rows and the stored plan.
 */
public final class ReviewPlanExample {
    private ReviewPlanExample() {
    }

    public static void main(String[] args) {
        DynamicObject user = EntityMetadataCache.getDataEntityType("bos_user").createInstance();
        user.set("id", 1L);
        user.set("name", "管理员");
        DataStore.save(user);
        long[] orgs = {saveOrg("总部"), saveOrg("华南分公司")};

        BillShowParameter planParameter = new BillShowParameter();
        planParameter.setFormId("oatr_reviewplans");
        FormView plan = FormView.open(planParameter);
        plan.getModel().setValue("name", "2026年度人才盘点");

        ((Control) plan.getControl("keyeventnew")).click();
        FormView dialog = FormView.open(plan.getLastShownForm());
        dialog.getModel().setValue("eventdate", new Date());
        dialog.getModel().setValue("eventname", "启动会");
        dialog.getModel().setValue("eventdesc", "全体管理者参加");
        dialog.invokeOperation("btnok");

        ((Control) plan.getControl("btnaddorg")).click();
        ListView orgPicker = ListView.open((ListShowParameter) plan.getLastShownForm());
        orgPicker.setSelectedRows(orgs[0], orgs[1]);
        orgPicker.returnDataToParent(orgPicker.getSelectedRows());
        orgPicker.close();

        System.out.println("save: " + plan.invokeOperation("save").isSuccess() + " " + plan.getNotifications());
        plan.getModel().getEntryEntity("keyevententity").forEach(row -> System.out.println("key event: " + row));
        plan.getModel().getEntryEntity("adminorgentry").forEach(row -> System.out.println("org scope: " + row));
        System.out.println("stored plan: " + DataStore.load("oatr_reviewplans", plan.getModel().getDataEntity().getPkValue()));
    }

    private static long saveOrg(String name) {
        DynamicObject org = EntityMetadataCache.getDataEntityType("bos_org").createInstance();
        org.set("name", name);
        return DataStore.save(org);
    }
}
