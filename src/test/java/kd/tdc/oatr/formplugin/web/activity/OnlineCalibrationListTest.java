/*
 * Checks the list mode of the calibration board. After updateMenu switches the control to "list"
 * and a refresh follows, columns are built from the activity's talent maps, dimensions, evaluation
 * items and review tools. Cells are filled from the review object's entries and from counted
 * employee evaluations. Hyperlinks open the questionnaire list or the talent portrait.
 * activitySetUp adds activity data on top of the fixture, and scoredPerson adds matching entries
 * to one person. Both rely on session(...) having run first, and scoredPerson also needs
 * activitySetUp.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;

public class OnlineCalibrationListTest extends OnlineCalibrationFixture {
    /**
     * Set by activitySetUp and read by scoredPerson and by the column keys the tests build.
     */
    private DynamicObject otherMap;
    private DynamicObject dimension;
    private DynamicObject evalItem;

    /**
     * Clears the showTalentPortrait registration after every test, so no test starts with one left
     * over.
     */
    @After
    public void forgetServices() {
        HRMServiceHelper.register("hrti", "IHRTIService", "showTalentPortrait", null);
    }

    /**
     * The activity also has a second map, a dimension with one evaluation item and a review tool: the employee
     * questionnaire for a group, the superior one for none, and an outer tool.
     */
    private void activitySetUp(boolean withTool) {
        // A second map with its own dimensions. Its column is captioned from their names and keyed
        // by its entry id.
        otherMap = activity.getDynamicObjectCollection("talentmapentry").addNew();
        otherMap.set("xaxisdim", save("oatr_reviewdimension", "name", "能力"));
        otherMap.set("yaxisdim", save("oatr_reviewdimension", "name", "态度"));
        dimension = save("oatr_reviewdimension", "name", "绩效");
        evalItem = save("oatr_evaluationitem", "name", "结果导向");
        DynamicObject dimEntry = activity.getDynamicObjectCollection("dimesionentry").addNew();
        dimEntry.set("reviewdimension", dimension);
        // The evaluation items are given as an array of ids; one item yields one column.
        dimEntry.set("dimevaluation", new Object[] {evalItem.getPkValue()});
        DataStore.save(activity);
        if (withTool) {
            DynamicObject group = save("oatr_reviewgroup", "name", "研发组", "reviewactivity", activity.getPkValue());
            DynamicObject tool = save("oatr_reviewtool", "reviewactivity", activity.getPkValue());
            DynamicObject inner = tool.getDynamicObjectCollection("entryentity_inner").addNew();
            inner.set("questionnaire", save("oatr_questionnaire", "number", "1010_S"));
            // Only the first inner questionnaire is tied to a group. Which one has a group decides
            // which question-count column appears.
            inner.set("inner_reviewgroup", new Object[] {group.getPkValue()});
            tool.getDynamicObjectCollection("entryentity_inner").addNew()
                    .set("questionnaire", save("oatr_questionnaire", "number", "1020_S"));
            DynamicObject outer = tool.getDynamicObjectCollection("entryentity_outer").addNew();
            // The outer tool's type "10" becomes the column key tooltype_10.
            outer.set("outer_tool", save("oatr_reviewtoolscheme", "name", "360测评", "tooltype", "10"));
            outer.set("outer_reviewgroup", new Object[] {group.getPkValue()});
            DataStore.save(tool);
        }
    }

    /** A person with a position on both maps, a dimension score, an evaluation and an error. */
    private DynamicObject scoredPerson(String number) {
        DynamicObject calibration = person(number, "01-1", "", "");
        DynamicObject reviewObject = DataStore.load("oatr_reviewobject", calibration.getLong("reviewobject.id"));
        // Takes the first stored review group, or null when activitySetUp ran without a tool and
        // saved none.
        reviewObject.set("reviewgroup", DataStore.query("oatr_reviewgroup", null, null).stream().findFirst().orElse(null));
        DynamicObject mapBefore = reviewObject.getDynamicObjectCollection("entryentity_mapbefore").addNew();
        mapBefore.set("mapbeforekey", String.valueOf(otherMap.getPkValue()));
        // A position on the second map, shown in that map's be#map column.
        mapBefore.set("mapbeforevalue", "02-2");
        DynamicObject score = reviewObject.getDynamicObjectCollection("entryentity_dimension").addNew();
        score.set("dimension", dimension);
        // dimensionvalue "A" is the text the dimension column shows.
        score.set("dimensionvalue", "A");
        score.set("dimorigvalue", "92");
        DynamicObject eval = reviewObject.getDynamicObjectCollection("entryentity_dimeval").addNew();
        eval.set("evaldim", dimension);
        eval.set("dimevalitem", evalItem);
        eval.set("dimevalvalue", "优秀");
        // The error entry's text feeds the reviewobject.errormsg column.
        reviewObject.getDynamicObjectCollection("errormsgentry").addNew().set("errormsgcontent", "缺少上级评价");
        DataStore.save(reviewObject);
        // Two employee evaluations for the review object, counted as 2 in empquestionnum.
        save("oatr_employeeeval", "reviewobject", reviewObject);
        save("oatr_employeeeval", "reviewobject", reviewObject);
        return calibration;
    }

    private static List<String> keys(ListView list) {
        return list.getListColumns().stream().map(IListColumn::getListFieldKey).collect(Collectors.toList());
    }

    /**
     * Returns null when no column has the key.
     */
    private static String caption(ListView list, String key) {
        return list.getListColumns().stream().filter(column -> key.equals(column.getListFieldKey())).findFirst()
                .map(column -> ((ListColumn) column).getCaption().toString()).orElse(null);
    }

    private ListView openList() {
        ListView list = openBoard("edit");
        // The board starts in card mode. Switching the menu to "list" and then sending the refresh
        // callback builds the list columns and rows.
        list.customEvent("customcontrolap", "updateMenu", "{\"menu\":\"list\"}");
        list.clientCallBack("refresh");
        return list;
    }

    @Test
    public void listShowsOnlyTheSessionsPeopleByNumber() {
        session("B", "A");
        person("002", "01-1", "", "");
        person("001", "01-1", "", "");
        DynamicObject current = session;
        nextSession("A");
        person("003", "01-1", "", "");
        // Restores the first session so the board lists its two people, not the one of the next
        // session.
        session = current;

        ListView list = openBoard("edit");
        assertEquals(2, list.getRows().size());
        // Rows come ordered by person number, although 002 was saved first.
        assertEquals("001", list.getRows().get(0).getString("person.number"));

        ListShowParameter noSession = boardParameter("edit");
        // Without a session id the list shows no rows, not every calibration row.
        noSession.getCustomParams().remove("calSessionId");
        assertTrue(ListView.open(noSession).getRows().isEmpty());
    }

    @Test
    public void columnsFollowTheActivitysMapsDimensionsAndTools() {
        session("B", "A");
        activitySetUp(true);
        ListView list = openList();

        List<String> keys = keys(list);
        // The result column is captioned with the session name plus a suffix.
        assertEquals("一轮校准落位", caption(list, "calibrateresult"));
        assertEquals("业绩+潜力落位", caption(list, "calibratebefore"));
        String mapColumn = "be#map" + otherMap.getPkValue();
        assertEquals("能力+态度落位", caption(list, mapColumn));
        // The other map's column comes right after calibratebefore.
        assertEquals(keys.indexOf("calibratebefore") + 1, keys.indexOf(mapColumn));
        assertEquals("总分", caption(list, "be#dim" + dimension.getPkValue()));
        // The key joins the dimension and evaluation item ids with "#".
        assertEquals("结果导向", caption(list, "to#" + dimension.getPkValue() + "#" + evalItem.getPkValue()));
        assertTrue(keys.contains("empquestionnum"));
        // There is no superior column, because its questionnaire has no group.
        assertFalse(keys.contains("superiorquestionnum"));
        assertEquals("测评", caption(list, "tooltype_10"));
    }

    @Test
    public void questionColumnsGoWithoutATool() {
        session("B", "A");
        activitySetUp(false);
        ListView list = openList();
        assertFalse(keys(list).contains("empquestionnum"));
        // Without a tool, the associateeval column group is also left out.
        assertFalse(list.getListColumnGroups().stream().anyMatch(group -> "associateeval".equals(group.getKey())));
    }

    @Test
    public void listViewFillsTheDynamicColumnsAndTheErrorText() {
        session("B", "A");
        activitySetUp(true);
        scoredPerson("001");
        person("002", "01-1", "", "");
        ListView list = openList();

        // Row 1 is the scored person and row 0 the plain one, as the question counts below
        // confirm.
        assertEquals("缺少上级评价", list.getCellText(1, "reviewobject.errormsg"));
        assertEquals("01-1", list.getCellText(1, "calibratebefore"));
        assertEquals("02-2", list.getCellText(1, "be#map" + otherMap.getPkValue()));
        assertEquals("A", list.getCellText(1, "be#dim" + dimension.getPkValue()));
        assertEquals("优秀", list.getCellText(1, "to#" + dimension.getPkValue() + "#" + evalItem.getPkValue()));
        // The count is the number of oatr_employeeeval rows for the review object: 2 for the
        // scored person, 0 for the plain one.
        assertEquals("2", list.getCellText(1, "empquestionnum"));
        assertEquals("0", list.getCellText(0, "empquestionnum"));
        assertEquals("360测评", list.getCellText(1, "tooltype_10"));
    }

    @Test
    public void questionCountOpensTheQuestionList() {
        session("B", "A");
        activitySetUp(true);
        DynamicObject calibration = scoredPerson("001");
        ListView list = openList();

        // The hyperlink is identified by the row's primary key and the column key.
        list.clickHyperLink(calibration.getPkValue(), "empquestionnum");

        ListShowParameter questions = (ListShowParameter) list.getLastShownForm();
        assertEquals("oatr_employeeeval", questions.getBillFormId());
        // The question list gets the review object id as a Long custom parameter.
        assertEquals(calibration.getLong("reviewobject.id"), (long) (Long) questions.getCustomParam("reviewobject"));
    }

    @Test
    public void personNameOpensTheTalentPortrait() {
        session("B", "A");
        DynamicObject calibration = person("001", "01-1", "", "");
        DynamicObject employee = save("hr_employee", "name", "P001");
        // The portrait link needs the row's employee as well as its person.
        calibration.set("employee", employee);
        DataStore.save(calibration);
        ListView list = openList();

        list.clickHyperLink(calibration.getPkValue(), "person_name");

        FormShowParameter portrait = list.getLastShownForm();
        assertEquals("hrti_talentportrait", portrait.getFormId());
        // The portrait receives both ids as Long custom parameters.
        assertEquals(employee.getLong("id"), (long) (Long) portrait.getCustomParam("employee"));
        assertEquals(calibration.getLong("person.id"), (long) (Long) portrait.getCustomParam("person"));
    }

}
