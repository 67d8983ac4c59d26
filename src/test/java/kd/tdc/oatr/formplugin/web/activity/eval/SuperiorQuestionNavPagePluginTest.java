/*
 * Tests the superior evaluation navigation page. It lists one card per oatr_superioreval of an
 * activity and evaluator, and opens the chosen question inside the questiondetail_flex container.
 * question() builds person, talent file, review object and evaluation in turn, and on its first
 * call also creates the activity and evaluator that every later call and openNav share. The tests
 * cover which question opens first, edit versus view by status, the not-rated filter, saving the
 * open question before switching, a question deleted underneath, and the submit flow.
 */
package kd.tdc.oatr.formplugin.web.activity.eval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.tdc.oatr.HostTestSupport;

public class SuperiorQuestionNavPagePluginTest extends HostTestSupport {
    private DynamicObject activity;
    private DynamicObject evaluator;

    private DynamicObject question(String person, String status) {
        // Lazy setup lets every question in a test share one activity and evaluator. openNav reads
        // both, so each test calls question() before it.
        if (activity == null) {
            activity = save("oatr_reviewactivity", "name", "2026");
            evaluator = save("hr_person", "name", "manager");
        }
        DynamicObject talentFile = save("tdcs_talentfile", "person", save("hr_person", "name", person).getPkValue());
        DynamicObject reviewObject = save("oatr_reviewobject", "name", person, "talentfile", talentFile.getPkValue());
        return save("oatr_superioreval", "reviewactivity", activity.getPkValue(), "reviewobject", reviewObject.getPkValue(),
                "evaluator", evaluator.getPkValue(), "evalstatus", status);
    }

    private FormView openNav(Object questionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("oatr_superiorevalnav");
        parameter.setCustomParam("activityId", activity.getPkValue());
        parameter.setCustomParam("personId", evaluator.getPkValue());
        if (questionId != null) {
            parameter.setCustomParam("questionId", questionId);
        }
        return FormView.open(parameter);
    }

    private static FormView openDetail(FormView nav) {
        // The nav page only records the parameter of the form it shows. Opening that parameter
        // gives a separate view whose invoked operations and closing the test can watch.
        return FormView.open(nav.getLastShownForm());
    }

    private static List<String> names(FormView nav) {
        return nav.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("evalname")).collect(Collectors.toList());
    }

    @Test
    public void openingWithoutQuestionListsTheQuestionsAndOpensTheFirstNotRated() {
        question("Ann", "D");
        DynamicObject bob = question("Bob", "A");

        FormView nav = openNav(null);

        assertEquals("经理人综合评价", nav.getFormShowParameter().getCaption());
        assertEquals(Arrays.asList("Ann", "Bob"), names(nav));
        CardEntry cards = nav.getControl("entryentity");
        // Ann, in status "D", shows the vectorap marker and Bob, in status "A", does not.
        assertTrue(cards.isChildVisible(0, "vectorap"));
        assertFalse(cards.isChildVisible(1, "vectorap"));
        BillShowParameter detail = (BillShowParameter) nav.getLastShownForm();
        assertEquals("oatr_superioreval", detail.getFormId());
        // Without a questionId the first card in status "A", Bob, opens in edit mode inside the
        // container.
        assertEquals(bob.getPkValue(), detail.getPkId());
        assertEquals(OperationStatus.EDIT, detail.getStatus());
        assertEquals(ShowType.InContainer, detail.getOpenStyle().getShowType());
        assertEquals("questiondetail_flex", detail.getOpenStyle().getTargetKey());
        assertEquals(1, nav.getShownForms().size());
    }

    @Test
    public void theNamedQuestionOpensReadOnlyWhenRated() {
        DynamicObject ann = question("Ann", "D");
        question("Bob", "A");

        FormView nav = openNav(ann.getPkValue());

        BillShowParameter detail = (BillShowParameter) nav.getLastShownForm();
        assertEquals(ann.getPkValue(), detail.getPkId());
        // A named question opens even when rated, but in view mode.
        assertEquals(OperationStatus.VIEW, detail.getStatus());
    }

    @Test
    public void noQuestionsShowsAnError() {
        question("Ann", "A");
        // Clearing the store removes Ann's question before the page opens. The page expects the
        // error notice recorded twice and no detail form shown.
        DataStore.clear();

        FormView nav = openNav(null);

        assertEquals(Arrays.asList("error: 无未评价的问卷。", "error: 无未评价的问卷。"), nav.getNotifications());
        assertTrue(nav.getShownForms().isEmpty());
    }

    @Test
    public void notRatedFilterKeepsOnlyNotRatedQuestions() {
        question("Ann", "D");
        question("Bob", "A");
        FormView nav = openNav(null);
        // A detail page is open before the filter changes.
        openDetail(nav);

        nav.getModel().setValue("notratedchk", true);

        // Ticking notratedchk rebuilds the cards, dropping Ann in "D" and keeping Bob in "A".
        assertEquals(Arrays.asList("Bob"), names(nav));
    }

    @Test
    public void afterTheNotRatedFilterClickingAnotherRowStillSavesTheOpenQuestion() {
        question("Ann", "A");
        DynamicObject bob = question("Bob", "A");
        question("Cid", "D");
        FormView nav = openNav(null);
        FormView annPage = openDetail(nav);
        nav.getModel().setValue("notratedchk", true);

        ((CardEntry) nav.getControl("entryentity")).rowClick(1);

        assertEquals(Arrays.asList("save"), annPage.getInvokedOperations());
        assertEquals(bob.getPkValue(), ((BillShowParameter) nav.getLastShownForm()).getPkId());
    }

    @Test
    public void clickingAnotherRowSavesTheOpenQuestionFirst() {
        DynamicObject ann = question("Ann", "A");
        DynamicObject bob = question("Bob", "A");
        FormView nav = openNav(null);
        FormView annPage = openDetail(nav);
        assertFalse(nav.isLoading());

        CardEntry cards = nav.getControl("entryentity");
        cards.rowClick(1);

        assertEquals(Arrays.asList("save"), annPage.getInvokedOperations());
        assertTrue(annPage.isClosed());
        assertEquals(bob.getPkValue(), ((BillShowParameter) nav.getLastShownForm()).getPkId());
        // Ann's record still loads with the same id after the save that preceded the switch.
        assertEquals(ann.getLong("id"), DataStore.load("oatr_superioreval", ann.getPkValue()).getLong("id"));
    }

    @Test
    public void aDeletedOpenQuestionIsReportedAndTheListRebuilt() {
        DynamicObject ann = question("Ann", "A");
        question("Bob", "A");
        FormView nav = openNav(null);
        openDetail(nav);
        // Ann is deleted behind her open page, so the row click raises a confirm. Answering OK
        // rebuilds the list without her.
        DataStore.delete("oatr_superioreval", ann.getPkValue());

        CardEntry cards = nav.getControl("entryentity");
        cards.rowClick(1);
        assertEquals("数据不存在，可能已被删除。", nav.getConfirms().get(0).message);
        nav.answerConfirm(MessageBoxResult.OK);

        assertEquals(Arrays.asList("Bob"), names(nav));
    }

    @Test
    public void submittingWithMoreToDoAsksAndGoesToTheNext() {
        question("Ann", "A");
        DynamicObject bob = question("Bob", "A");
        FormView nav = openNav(null);
        FormView annPage = openDetail(nav);

        // Submitting while Bob is still in status "A" raises a confirm on the nav page. Yes closes
        // Ann's page and opens Bob.
        annPage.invokeOperation("submit");
        FormView.Confirm confirm = nav.getConfirms().get(0);
        assertEquals("去处理", confirm.buttonCaptions.get(6));
        nav.answerConfirm(MessageBoxResult.Yes);

        assertTrue(annPage.isClosed());
        assertEquals(bob.getPkValue(), ((BillShowParameter) nav.getLastShownForm()).getPkId());
    }

    @Test
    public void submittingTheLastOneMarksEveryRowAndLaterClosesOnNo() {
        question("Ann", "D");
        question("Bob", "A");
        FormView nav = openNav(null);
        FormView bobPage = openDetail(nav);

        bobPage.invokeOperation("submit");

        // Bob was the only question in "A", so submitting shows no confirm, turns his page
        // read-only and shows the marker on his card.
        assertTrue(nav.getConfirms().isEmpty());
        assertEquals(OperationStatus.VIEW, bobPage.getFormShowParameter().getStatus());
        CardEntry cards = nav.getControl("entryentity");
        assertTrue(cards.isChildVisible(1, "vectorap"));
        // The confirm is raised directly with callback id "superiorEval" and the plug-in class as
        // its listener, so answering No reaches the plug-in's handler, which closes the page.
        nav.showConfirm("later", kd.bos.form.MessageBoxOptions.YesNo,
                new kd.bos.form.ConfirmCallBackListener("superiorEval", SuperiorQuestionNavPagePlugin.class.getName()));
        nav.answerConfirm(MessageBoxResult.No);
        assertTrue(nav.isClosed());
    }
}
