/*
 * Drives the dimension-result import of oatr_reviewobject through ImportRunner with
 * ReviewObjImportDimResultPlugin. ImportFixture supplies an activity with dimensions PERF and POT,
 * a group, and object E001, which already holds a PERF result and no POT result. runner takes a
 * preset and a collaborator flag. The cases cover presets, template columns and validation, and
 * what the save operation receives. They also cover row errors for existing or missing results,
 * out-of-range or over-precise values, unknown or excluded objects, a closed activity,
 * collaborator status and data permission.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ImportFixture.row;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ImportFixture.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.ImportRunner;
import kd.tdc.oatr.HostTestSupport;

public class ReviewObjImportDimResultPluginTest extends HostTestSupport {
    @Test
    public void templateListHidesTheOtherImportsPresets() {
        assertEquals(Arrays.asList("dimresult_new_preset", "dimresult_update_preset", "dimresult_updateandnew_preset"),
                ImportRunner.templateList("oatr_reviewobject", new ReviewObjImportDimResultPlugin(), null));
    }

    @Test
    public void downloadedTemplateHasOneTextColumnPerActivityDimension() {
        ImportFixture f = ImportFixture.create("B");
        ExportHeaderWriterFormat sheet = f.runner("dimresult_new_preset", "0").downloadTemplate().get(0);

        assertEquals(Arrays.asList("number", "name.zh_CN", "PERF", "POT"), sheet.getFields());
        Map<String, Object> perf = (Map<String, Object>) sheet.getProperties().get("PERF");
        assertEquals("业绩", perf.get("DisplayName"));
        assertEquals("varchar", perf.get("InputType"));
        assertEquals("文本", perf.get("InputDesc"));
    }

    @Test
    public void uploadedTemplateMayHoldOnlyNumberNameAndTheActivityDimensions() {
        ImportFixture f = ImportFixture.create("B");
        assertNull(f.runner("dimresult_new_preset", "0").validateTemplate(Arrays.asList("number", "name.zh_CN", "PERF")));
        assertEquals("导入的模板有误，请选择正确的模板。",
                f.runner("dimresult_new_preset", "0").validateTemplate(Arrays.asList("number", "name.zh_CN", "reviewstatus")));
    }

    @Test
    public void newResultsOfTheGroupsObjectsGoToTheSaveOperationWithTheImportsSettings() {
        ImportFixture f = ImportFixture.create("B");
        ImportRunner runner = f.runner("dimresult_new_preset", "0");
        ImportLog log = runner.importRows(rows(row("number", "E001", "name.zh_CN", "张三", "POT", "55.5%")));

        assertTrue(log.getRowLogs().isEmpty());
        assertEquals("importdimsave", runner.getSubmitOperation());
        assertEquals("E001", runner.getSubmittedObjects()[0].getString("number"));
        assertEquals(String.valueOf(f.activity.getPkValue()), runner.getOperateOption().getVariableValue("activityId"));
        assertEquals("[" + f.group.getPkValue() + "]", runner.getOperateOption().getVariableValue("groupId"));
        assertEquals("0", runner.getOperateOption().getVariableValue("isCollaborator"));
        assertEquals("new", runner.getOperateOption().getVariableValue("importtype"));
        JSONObject billRow = JSONArray.parseArray(runner.getOperateOption().getVariableValue("billData"))
                .getJSONObject(0).getJSONObject("data").getJSONObject("oatr_reviewobject");
        assertEquals("55.5%", billRow.getString("POT"));
    }

    @Test
    public void rowsAreCheckedForTheirObjectExistingResultsAndTheMapAxisRanges() {
        ImportFixture f = ImportFixture.create("B");
        f.object("E002", "李四", "B");
        f.object("E003", "王五", "B");
        ImportRunner runner = f.runner("dimresult_new_preset", "0");
        ImportLog log = runner.importRows(rows(
                row("number", "E001", "name.zh_CN", "张三", "PERF", "85"),
                row("number", "E002", "name.zh_CN", "李四", "POT", "120%"),
                row("number", "E003", "name.zh_CN", "王五", "POT", "50.123%"),
                row("number", "E009", "name.zh_CN", "无名", "POT", "10%")));

        assertEquals(Collections.singletonList("业绩数据已存在；"), log.getRowErrors(0));
        assertEquals(Collections.singletonList("潜力值不在宫格地图定义范围内；"), log.getRowErrors(1));
        assertEquals(Collections.singletonList("数值超出小数点后四位；"), log.getRowErrors(2));
        assertEquals(Arrays.asList("人才档案不存在；", "当前活动下无人才档案数据权限；"), log.getRowErrors(3));
        assertNull(runner.getSubmittedObjects());
    }

    @Test
    public void updateNeedsAnExistingResultAndAnObjectNotExcluded() {
        ImportFixture f = ImportFixture.create("B");
        f.object("E002", "李四", "E");
        ImportRunner runner = f.runner("dimresult_update_preset", "0");
        ImportLog log = runner.importRows(rows(
                row("number", "E001", "name.zh_CN", "张三", "PERF", "90", "POT", "20%"),
                row("number", "E002", "name.zh_CN", "李四", "PERF", "90")));

        assertEquals(Collections.singletonList("潜力不存在需更新的结果数据；"), log.getRowErrors(0));
        assertEquals(Arrays.asList("人才档案不存在；", "业绩不存在需更新的结果数据；"), log.getRowErrors(1));
    }

    @Test
    public void anUpdateLoadsTheObjectOfThisActivityNotAnotherActivitysNamesake() {
        ImportFixture.create("B");
        ImportFixture f = ImportFixture.create("B");
        ImportRunner runner = f.runner("dimresult_update_preset", "0");
        ImportLog log = runner.importRows(rows(row("number", "E001", "name.zh_CN", "张三", "PERF", "90")));

        assertTrue(log.getRowLogs().isEmpty());
        assertEquals(f.zhangsan.getPkValue(), runner.getSubmittedObjects()[0].getPkValue());
        assertEquals("update", runner.getOperateOption().getVariableValue("importtype"));
    }

    @Test
    public void anEndedActivityRejectsEveryRow() {
        ImportFixture f = ImportFixture.create("B");
        ImportRunner runner = f.runner("dimresult_new_preset", "0");
        f.status("C");
        ImportLog log = runner.importRows(rows(row("number", "E001", "name.zh_CN", "张三", "POT", "20%")));
        assertEquals(Collections.singletonList("盘点活动状态为“进行中”、“待启动”，才能维护数据；"), log.getRowErrors(0));
    }

    @Test
    public void aCollaboratorMayImportOnlyForTheGroupsHeIsActiveIn() {
        ImportFixture f = ImportFixture.create("B");
        ImportFixture.collaborator(f.group, 7L);
        RequestContext.get().setCurrUserId(7L);
        ImportRunner runner = f.runner("dimresult_new_preset", "1");
        f.group.getDynamicObjectCollection("entryentity").get(0).set("colstatus", "0");
        DataStore.save(f.group);
        ImportLog log = runner.importRows(rows(row("number", "E001", "name.zh_CN", "张三", "POT", "20%")));
        assertEquals(Collections.singletonList("当前活动下无人才档案数据权限；"), log.getRowErrors(0));

        f.group.getDynamicObjectCollection("entryentity").get(0).set("colstatus", "1");
        DataStore.save(f.group);
        log = f.runner("dimresult_new_preset", "1")
                .importRows(rows(row("number", "E001", "name.zh_CN", "张三", "POT", "20%")));
        assertTrue(log.getRowLogs().isEmpty());
    }

    @Test
    public void theHostsDataRuleCheckIsSwitchedOffAndTheActivitysPermissionDecides() {
        ImportFixture f = ImportFixture.create("B");
        PermissionServiceHelper.setDataRule(1L, "oatr_reviewobject", new QFilter("number", "=", "E002"));
        ImportLog log = f.runner("dimresult_new_preset", "0")
                .importRows(rows(row("number", "E001", "name.zh_CN", "张三", "POT", "20%")));
        List<String> errors = log.getRowErrors(0);
        assertEquals(Collections.singletonList("当前活动下无人才档案数据权限；"), errors);
    }
}
