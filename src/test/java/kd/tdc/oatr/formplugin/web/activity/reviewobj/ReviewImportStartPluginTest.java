/*
 * Checks the import start form oatr_importstart. Opened by the review object list's importobjdata
 * operation, it stores the activity id, group ids and collaborator flag as JSON in extparam, and
 * closing it makes the list refresh. Opened without a parent list, extparam stays empty.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.HostTestSupport;

public class ReviewImportStartPluginTest extends HostTestSupport {
    @Test
    public void theListsImportOpensTheStartFormWithItsParamsInExtparamAndClosingRefreshesTheList() {
        // Activity in status B whose group gets user 1 as collaborator. The list is opened with
        // "1", which comes back as isCollaborator.
        ImportFixture f = ImportFixture.create("B");
        ImportFixture.collaborator(f.group, 1L);
        ListView list = f.objectList("1");
        FormView start = ImportFixture.startForm(list, "importobjdata");

        assertEquals("oatr_importstart", start.getFormId());

        JSONObject ext = JSONObject.parseObject((String) start.getModel().getValue("extparam"));
        assertEquals(f.activity.getPkValue(), ext.getLong("activityId"));
        // groupId is a JSON array, and its first element is the fixture's single group.
        assertEquals(f.group.getPkValue(), ext.getJSONArray("groupId").getLong(0));
        assertEquals("1", ext.getString("isCollaborator"));

        start.close();
        assertTrue(list.getInvokedOperations().contains("refresh"));
    }

    @Test
    public void withoutParentTheExtparamStaysUnset() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("oatr_importstart");
        FormView start = FormView.open(parameter);
        assertTrue(HRStringUtils.isEmpty((String) start.getModel().getValue("extparam")));
    }
}
