/*
 * Tests the person-scope filter grid and the embedded activity list on the template form. A new
 * template binds the grid to oatr_reviewpersonfilter with the service's filter keys. It also
 * embeds an activity list whose filter value is -1, so no activities show. Saving writes the grid
 * condition as JSON into perscopefilter_tag and refreshes, and the grid is refilled afterwards. A
 * viewed template shows the stored condition with the grid disabled.
 */
package kd.tdc.oatr.formplugin.web.activity.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.tdc.oatr.HostTestSupport;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewPersonScopeConfigApplicationService;

public class ReviewActivityTplFilterGridEditTest extends HostTestSupport {

    /**
     * Builds a one-row condition on the given field and value, passing operator code "67"
     * unchanged.
     */
    private static FilterCondition condition(String field, Object value) {
        FilterCondition condition = new FilterCondition();
        condition.setFilterRow(Collections.singletonList(new SimpleFilterRow(field, "67", value)));
        return condition;
    }

    /**
     * Reads the first row's field from the grid's current state, which is what shows after a load
     * or a refresh.
     */
    private static String firstField(FormView view) {
        FilterGrid grid = view.getControl("reviewperscopefilterconf");
        return grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getFieldName();
    }

    @Test
    public void newTemplateOffersThePersonScopeFieldsAndListsNoActivities() {
        FormView view = openNew("oatr_reviewactivitytpl");

        FilterGrid grid = view.getControl("reviewperscopefilterconf");
        assertEquals("oatr_reviewpersonfilter", grid.getEntityNumber());
        assertEquals(ServiceFactory.getService(ReviewPersonScopeConfigApplicationService.class).getFilterKeys(),
                grid.getFilterFieldKeys());
        FormShowParameter activities = shown(view, "oatr_reviewactivit_layout");
        assertEquals("oatr_reviewactivit_layout", activities.getFormId());
        assertEquals("yyhdqd_flex", activities.getOpenStyle().getTargetKey());
        QFilter filter = QFilter.fromSerializedString(activities.getCustomParam("activity_bill_list_filter"));
        // The new template is unsaved, and the filter value -1 leaves the embedded activity list
        // with no rows.
        assertEquals(-1L, ((Number) filter.getValue()).longValue());
    }

    @Test
    public void theScopeEnteredIsSavedWithTheTemplateAndShownAgainAfterTheRefresh() {
        // The test takes the first configured filter key so it follows whatever keys the service
        // offers.
        String field = ServiceFactory.getService(ReviewPersonScopeConfigApplicationService.class).getFilterKeys().get(0);
        FormView view = openNew("oatr_reviewactivitytpl");
        openShown(view, "oatr_reviewtalentmap");
        view.getModel().setValue("name", "tpl");
        ((FilterGrid) view.getControl("reviewperscopefilterconf")).SetValue(condition(field, "x"));

        assertTrue(view.invokeOperation("save").isSuccess());

        // Save is followed by refresh, and the grid value checked below must survive that refresh.
        assertEquals(Arrays.asList("save", "refresh"), view.getInvokedOperations());
        DynamicObject stored = DataStore.loadAll("oatr_reviewactivitytpl").get(0);
        FilterCondition saved = SerializationUtils.fromJsonString(stored.getString("perscopefilter_tag"), FilterCondition.class);
        assertEquals(field, saved.getFilterRow().get(0).getFieldName());
        assertEquals(field, firstField(view));
    }

    @Test
    public void aViewedTemplateShowsItsScopeLocked() {
        String field = ServiceFactory.getService(ReviewPersonScopeConfigApplicationService.class).getFilterKeys().get(0);
        DynamicObject tpl = save("oatr_reviewactivitytpl", "name", "tpl",
                "perscopefilter_tag", SerializationUtils.toJsonString(condition(field, "x")));

        FormView view = open("oatr_reviewactivitytpl", tpl.getPkValue(), OperationStatus.VIEW);

        assertEquals(field, firstField(view));
        // In view status the grid still shows the stored condition but is disabled.
        assertFalse(view.getEnable("reviewperscopefilterconf"));
    }
}
