/*
 * Builds stored rows for the review-activity form tests (orgs, activities, review groups with
 * collaborator rows, and review objects) through the inherited save helper. It also opens list
 * views and reads the latest notification or confirm message that a form view has collected.
 */
package kd.tdc.oatr.formplugin.web.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.tdc.oatr.HostTestSupport;

/**
 * Rows of review activities, groups and objects, and the activity forms opened as the host does.
 */
public abstract class ActivityTestSupport extends HostTestSupport {
    protected static DynamicObject org(String number) {
        // The name is "org" plus the number, so org("01") gives the name org01. The number is also
        // used as both struct number and struct long number.
        return save("bos_org", "number", number, "name", "org" + number, "structnumber", number, "structlongnumber", number);
    }

    protected static DynamicObject activity(String name, String status) {
        // The number is "A-" plus the name, so activity("Q1", "B") is stored with number A-Q1.
        return save("oatr_reviewactivity", "number", "A-" + name, "name", name, "activitystatus", status);
    }

    /** A review group of the activity with (collaborator user id, colstatus) rows. */
    protected static DynamicObject group(DynamicObject activity, String name, Object... collaborators) {
        DynamicObject group = save("oatr_reviewgroup", "number", name, "name", name, "reviewactivity", activity);
        // Collaborators come in (user id, colstatus) pairs, so the loop steps by two. An odd count
        // makes collaborators[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < collaborators.length; i += 2) {
            DynamicObject row = group.getDynamicObjectCollection("entryentity").addNew();
            row.set("collaborator", collaborators[i]);
            row.set("colstatus", collaborators[i + 1]);
        }
        // The rows are added after the first save, so the group is saved again to store them.
        DataStore.save(group);
        return group;
    }

    protected static DynamicObject object(DynamicObject activity, DynamicObject group, String number) {
        // The review status follows the group: an object with no group gets "E", and one with a
        // group gets "A".
        return save("oatr_reviewobject", "number", number, "name", number, "reviewactivity", activity,
                "reviewgroup", group, "reviewstatus", group == null ? "E" : "A");
    }

    protected static ListView openList(String listForm, String billForm) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(listForm);
        parameter.setBillFormId(billForm);
        return ListView.open(parameter);
    }

    protected static String last(FormView view) {
        // Returns the newest notification. If the view has none, get(-1) throws
        // IndexOutOfBoundsException; lastConfirm behaves the same way on an empty confirm list.
        return view.getNotifications().get(view.getNotifications().size() - 1);
    }

    protected static String lastConfirm(FormView view) {
        return view.getConfirms().get(view.getConfirms().size() - 1).message;
    }
}
