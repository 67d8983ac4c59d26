/*
 * Drives the evaluation import of oatr_reviewobject through ImportRunner with
 * ReviewObjImportEvaluationPlugin. Its columns are keyed as the owning dimension's id, a dot and
 * an item number: COMM under the performance dimension and LEAD under potential. The cases cover
 * presets, template columns and validation, and the options passed to importevalsave. They also
 * cover row errors for existing, too long or missing evaluations, unknown or excluded objects and
 * a closed activity.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ImportFixture.row;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ImportFixture.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.OperateOption;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.ImportRunner;
import kd.tdc.oatr.HostTestSupport;

public class ReviewObjImportEvaluationPluginTest extends HostTestSupport {
    /**
     * Builds a column key such as "42.LEAD": COMM belongs to perf and any other item to pot.
     */
    private static String key(ImportFixture f, String item) {
        return ("COMM".equals(item) ? f.perf : f.pot).getPkValue() + "." + item;
    }

    @Test
    public void templateListOffersOnlyTheEvaluationPresets() {
        assertEquals(Arrays.asList("evalinfo_new_preset", "evalinfo_update_preset", "evalinfo_updateandnew_preset"),
                ImportRunner.templateList("oatr_reviewobject", new ReviewObjImportEvaluationPlugin(), null));
    }

    @Test
    public void downloadedTemplateHasAColumnPerDimensionItemAndUploadsMustMatchIt() {
        ImportFixture f = ImportFixture.create("B");
        ExportHeaderWriterFormat sheet = f.runner("evalinfo_new_preset", "0").downloadTemplate().get(0);
        assertEquals(Arrays.asList("number", "name.zh_CN", key(f, "COMM"), key(f, "LEAD")), sheet.getFields());
        assertEquals("潜力-领导力", ((Map<String, Object>) sheet.getProperties().get(key(f, "LEAD"))).get("DisplayName"));

        assertNull(f.runner("evalinfo_new_preset", "0").validateTemplate(Arrays.asList("number", "name.zh_CN", key(f, "LEAD"))));
        assertEquals("导入的模板有误，请选择正确的模板。",
                f.runner("evalinfo_new_preset", "0").validateTemplate(Arrays.asList("number", "name.zh_CN", "reviewstatus")));
    }

    @Test
    public void newEvaluationsGoToImportevalsaveWithTheColumnsAndTheActivity() {
        ImportFixture f = ImportFixture.create("B");
        ImportRunner runner = f.runner("evalinfo_new_preset", "0");
        ImportLog log = runner.importRows(rows(row("number", "E001", "name.zh_CN", "张三", key(f, "LEAD"), "优")));

        assertTrue(log.getRowLogs().isEmpty());
        assertEquals("importevalsave", runner.getSubmitOperation());
        OperateOption option = runner.getOperateOption();
        assertEquals(String.valueOf(f.activity.getPkValue()), option.getVariableValue("reviewDimension"));
        assertEquals("[" + f.group.getPkValue() + "]", option.getVariableValue("groupId"));
        assertEquals(key(f, "LEAD"), JSONArray.parseArray(option.getVariableValue("fieldInfo")).getJSONObject(1).getString("key"));
        assertEquals("new", option.getVariableValue("importtype"));
        assertEquals("优", JSONArray.parseArray(option.getVariableValue("billData")).getJSONObject(0).getJSONObject("data")
                .getJSONObject("oatr_reviewobject").getJSONObject(String.valueOf(f.pot.getPkValue())).getString("LEAD"));
    }

    @Test
    public void rowsAreCheckedForTheirObjectAndTheEvaluationsAlreadyGiven() {
        ImportFixture f = ImportFixture.create("B");
        f.object("E002", "李四", "B");
        // 101 characters, one more than the 100 allowed for an evaluation text.
        StringBuilder tooLong = new StringBuilder();
        for (int i = 0; i < 101; i++) {
            tooLong.append('x');
        }
        ImportLog log = f.runner("evalinfo_new_preset", "0").importRows(rows(
                row("number", "E001", "name.zh_CN", "张三", key(f, "COMM"), "B"),
                row("number", "E002", "name.zh_CN", "李四", key(f, "LEAD"), tooLong.toString()),
                row("number", "E009", "name.zh_CN", "无名", key(f, "LEAD"), "优")));
        // E001 already holds COMM, so a new COMM is refused. E009 is no object and gets both the
        // missing-talent-file and the no-permission errors.
        assertEquals(Collections.singletonList("业绩-沟通数据已存在；"), log.getRowErrors(0));
        assertEquals(Collections.singletonList("潜力-领导力长度不能超过100个字符；"), log.getRowErrors(1));
        assertEquals(Arrays.asList("人才档案不存在；", "当前活动下无人才档案数据权限；"), log.getRowErrors(2));

        // On update E001 may change COMM but has no LEAD to change, so the row fails on LEAD
        // alone.
        log = f.runner("evalinfo_update_preset", "0").importRows(rows(
                row("number", "E001", "name.zh_CN", "张三", key(f, "COMM"), "C", key(f, "LEAD"), "优")));
        assertEquals(Collections.singletonList("潜力-领导力不存在需更新的结果数据；"), log.getRowErrors(0));
    }

    @Test
    public void anUpdateLoadsTheObjectOfThisActivityAndGroup() {
        ImportFixture.create("B");
        ImportFixture f = ImportFixture.create("B");
        ImportRunner runner = f.runner("evalinfo_update_preset", "0");
        ImportLog log = runner.importRows(rows(row("number", "E001", "name.zh_CN", "张三", key(f, "COMM"), "C")));

        assertTrue(log.getRowLogs().isEmpty());
        assertEquals(f.zhangsan.getPkValue(), runner.getSubmittedObjects()[0].getPkValue());
    }

    @Test
    public void anEndedActivityOrAnExcludedObjectRejectsTheRow() {
        ImportFixture f = ImportFixture.create("B");
        f.object("E002", "李四", "E");
        ImportRunner runner = f.runner("evalinfo_updateandnew_preset", "0");
        f.status("D");
        ImportLog log = runner.importRows(rows(
                row("number", "E001", "name.zh_CN", "张三", key(f, "LEAD"), "优"),
                row("number", "E002", "name.zh_CN", "李四", key(f, "LEAD"), "优")));
        assertEquals(Collections.singletonList("盘点活动状态为“进行中”、“待启动”，才能维护数据；"), log.getRowErrors(0));
        assertEquals("人才档案不存在；", log.getRowErrors(1).get(0));
    }
}
