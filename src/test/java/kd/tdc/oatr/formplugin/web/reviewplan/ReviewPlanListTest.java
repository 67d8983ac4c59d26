/*
 * Checks the review plan list: rows ordered by modifytime with the latest first; the start, end
 * and stop operations, which change planstatus only for plans whose status allows it; and opening
 * a plan from its name link. When part of a start selection cannot start, a confirmation form
 * lists the failures: cancel changes nothing and OK starts the rest. status reloads the plan from
 * the store, so checks see the saved value.
 */
package kd.tdc.oatr.formplugin.web.reviewplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.tdc.oatr.HostTestSupport;

public class ReviewPlanListTest extends HostTestSupport {
    private static String status(DynamicObject plan) {
        return DataStore.load("oatr_reviewplans", plan.getPkValue()).getString("planstatus");
    }

    @Test
    public void listShowsLatestChangedPlansFirst() {
        // Saved out of order at 1000, 3000 and 2000 ms, so the expected new, mid, old order can
        // only come from sorting by modifytime.
        save("oatr_reviewplans", "name", "old", "modifytime", new Date(1000));
        save("oatr_reviewplans", "name", "new", "modifytime", new Date(3000));
        save("oatr_reviewplans", "name", "mid", "modifytime", new Date(2000));

        ListView list = openList("oatr_reviewplans");

        List<String> names = list.getRows().stream().map(row -> row.getString("name")).collect(Collectors.toList());
        assertEquals(Arrays.asList("new", "mid", "old"), names);
    }

    @Test
    public void startRunsWhenEverySelectedPlanWaits() {
        // Saved without a planstatus; starting both moves each to "B" and shows no other form.
        DynamicObject a = save("oatr_reviewplans", "name", "a");
        DynamicObject b = save("oatr_reviewplans", "name", "b");
        ListView list = openList("oatr_reviewplans");

        list.setSelectedRows(a.getPkValue(), b.getPkValue());
        assertTrue(list.invokeOperation("start").isSuccess());

        assertEquals("B", status(a));
        assertEquals("B", status(b));
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    public void plansThatCannotStartAreLeftOutAfterTheUserConfirms() {
        DynamicObject waiting = save("oatr_reviewplans", "name", "waiting");
        DynamicObject ended = save("oatr_reviewplans", "name", "ended", "planstatus", "C");
        ListView list = openList("oatr_reviewplans");

        list.setSelectedRows(waiting.getPkValue(), ended.getPkValue());
        list.invokeOperation("start");
        FormView popup = FormView.open(list.getLastShownForm());
        // The popup's failmessages text names the plan that cannot start and gives its reason.
        assertEquals("ended：当前状态不允许启动。", popup.getTexts().get("failmessages"));
        ((Control) popup.getControl("btncancel")).click();
        // Cancel leaves even the plan that could start at "A".
        assertEquals("A", status(waiting));

        list.invokeOperation("start");
        ((Control) FormView.open(list.getLastShownForm()).getControl("btnok")).click();

        // After OK only the plan at "A" moves to "B"; the plan at "C" is skipped, and the list row
        // already shows the new status.
        assertEquals("B", status(waiting));
        assertEquals("C", status(ended));
        assertEquals("B", list.getRows().stream().filter(r -> r.getLong("id") == waiting.getLong("id"))
                .findFirst().get().getString("planstatus"));
    }

    @Test
    public void endAndStopRefuseWhenNoSelectedPlanQualifies() {
        DynamicObject waiting = save("oatr_reviewplans", "name", "waiting");
        DynamicObject stopped = save("oatr_reviewplans", "name", "stopped", "planstatus", "D");
        ListView list = openList("oatr_reviewplans");

        list.setSelectedRows(waiting.getPkValue());
        list.invokeOperation("end");
        list.setSelectedRows(stopped.getPkValue());
        list.invokeOperation("stop");

        // When no selected plan qualifies, end and stop each post an error naming the plan, and
        // the statuses stay as they were.
        assertEquals(Arrays.asList("error: waiting：当前状态不允许完成。", "error: stopped：当前状态不允许终止。"),
                list.getNotifications());
        assertEquals("A", status(waiting));
        list.setSelectedRows(waiting.getPkValue());
        list.invokeOperation("stop");
        // A plan at "A" may be stopped, which moves it to "D".
        assertEquals("D", status(waiting));
    }

    @Test
    public void finishedPlansOpenReadOnlyOthersAsUsual() {
        DynamicObject ended = save("oatr_reviewplans", "name", "ended", "planstatus", "C");
        DynamicObject going = save("oatr_reviewplans", "name", "going", "planstatus", "B");
        ListView list = openList("oatr_reviewplans");

        list.clickHyperLink(ended.getPkValue(), "name");
        BillShowParameter readOnly = (BillShowParameter) list.getLastShownForm();
        // A plan at "C" opens in VIEW status in a new main tab whose page id is the list's page id
        // followed by the pk.
        assertEquals(OperationStatus.VIEW, readOnly.getStatus());
        assertEquals(ShowType.MainNewTabPage, readOnly.getOpenStyle().getShowType());
        assertEquals(list.getPageId() + ended.getPkValue(), readOnly.getPageId());

        list.clickHyperLink(going.getPkValue(), "name");
        // A plan at "B" opens in EDIT status; both links opened a form.
        assertEquals(OperationStatus.EDIT, list.getLastShownForm().getStatus());
        assertEquals(2, list.getShownForms().size());
    }
}
