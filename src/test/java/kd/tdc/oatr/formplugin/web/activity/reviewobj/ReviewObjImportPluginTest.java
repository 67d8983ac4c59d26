/*
 * Tests the review-object import plug-in end to end. The import runner feeds rows through the
 * plug-in's validation, and a licence refusal replaces every other rule. The test also checks the
 * per-row rule messages, the group lookup that depends on the collaboration flag, and the
 * person-range rule, which it calls directly with a hand-built BO. Finally it checks what
 * beforeCallOperation passes to the importobjsave operation. Each test builds its own activity
 * with ImportFixture. The status change only takes effect if it is made after the runner exists
 * and before importRows.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ImportFixture.row;
import static kd.tdc.oatr.formplugin.web.activity.reviewobj.ImportFixture.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.core.ImportRunner;
import kd.tdc.oatr.HostTestSupport;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.queryservice.TalentFileQueryService;

public class ReviewObjImportPluginTest extends HostTestSupport {
    /**
     * Expected whole error list for each row once the licence check rejects the import; tests
     * compare it to the entire list, so the text must match exactly.
     */
    private static final String LICENCE_REFUSED = "许可校验不通过：未连接许可服务。";

    /**
     * Saves an hr_person and a tdcs_talentfile that share the number and name. The file is marked
     * current, primary and datastatus "1", and both its org fields are set to the given org. The
     * file is returned so callers can read its pk and its person.
     */
    private static DynamicObject talentFile(String number, String name, DynamicObject org) {
        DynamicObject person = ImportFixture.save("hr_person", "number", number, "name", name);
        return ImportFixture.save("tdcs_talentfile", "number", number, "name", name, "person", person,
                "affiliateadminorg", org, "org", org, "datastatus", "1", "iscurrentversion", true, "isprimary", true);
    }

    @Test
    public void templateListOffersOnlyTheReviewObjectPreset() {
        assertEquals(Collections.singletonList("reviewobject_new_preset"),
                ImportRunner.templateList("oatr_reviewobject", new ReviewObjImportPlugin(), null));
    }

    @Test
    public void everyRowIsRefusedByTheLicenceOnceAnImportedNumberHasATalentFile() {
        ImportFixture f = ImportFixture.create("B");
        talentFile("E100", "赵六", ImportFixture.save("bos_org", "name", "总部"));
        // "0" is the flag used for ordinary runs; the group test switches it to "1" when the
        // current user acts as a collaborator.
        ImportRunner runner = f.runner("reviewobject_new_preset", "0");
        // Only E100 has a talent file, yet both rows, E101 included, carry just the licence
        // message, and nothing reaches submission.
        ImportLog log = runner.importRows(rows(
                row("number", "E100", "name.zh_CN", "赵六", "reviewgroup.name", "一组"),
                row("number", "E101", "name.zh_CN", "钱七", "reviewgroup.name", "一组")));

        assertEquals(Collections.singletonList(LICENCE_REFUSED), log.getRowErrors(0));
        assertEquals(Collections.singletonList(LICENCE_REFUSED), log.getRowErrors(1));
        assertNull(runner.getSubmittedObjects());
    }

    @Test
    public void rowsWithoutTalentFilesGetEachFailingRule() {
        ImportFixture f = ImportFixture.create("B");
        // None of these numbers has a talent file, so the rules after the licence check run and
        // each failing rule appends its message in order. Row 0 has a group but also draws the
        // object-exists message. Row 1 lacks a group. Row 2 lacks a name and gets only the
        // number-or-name message, so that check ends the row's validation.
        ImportLog log = f.runner("reviewobject_new_preset", "0").importRows(rows(
                row("number", "E001", "name.zh_CN", "张三", "reviewgroup.name", "一组"),
                row("number", "E102", "name.zh_CN", "孙八"),
                row("number", "E103", "reviewgroup.name", "一组")));

        assertEquals(Arrays.asList("人才档案不存在；", "盘点对象已存在；"), log.getRowErrors(0));
        assertEquals(Arrays.asList("人才档案不存在；", "盘点组数据为空；"), log.getRowErrors(1));
        assertEquals(Collections.singletonList("工号或姓名数据为空；"), log.getRowErrors(2));

        // A fresh fixture. The runner is created while the activity is in "B", and the status is
        // moved to "C" only afterwards. The status rule therefore reads the status at import time
        // and refuses the row.
        f = ImportFixture.create("B");
        ImportRunner runner = f.runner("reviewobject_new_preset", "0");
        f.status("C");
        log = runner.importRows(rows(row("number", "E104", "name.zh_CN", "周九", "reviewgroup.name", "一组")));
        assertTrue(log.getRowErrors(0).contains("盘点活动状态为“进行中”、“待启动”，才能添加盘点对象。"));
    }

    @Test
    public void theGroupIsLookedUpInTheActivityAndForACollaboratorInHisOwnGroups() {
        // Group 三组 belongs to another activity. The reference lookup in f's activity misses it, so
        // the row collects the reference error plus the missing-file and missing-group messages.
        ImportFixture other = ImportFixture.create("B");
        ImportFixture.save("oatr_reviewgroup", "number", "G3", "name", "三组", "reviewactivity", other.activity);
        ImportFixture f = ImportFixture.create("B");
        ImportLog log = f.runner("reviewobject_new_preset", "0")
                .importRows(rows(row("number", "E105", "name.zh_CN", "吴十", "reviewgroup.name", "三组")));
        assertEquals(Arrays.asList("引用数据不存在或不在可选范围内：reviewgroup.name=三组", "人才档案不存在；", "盘点组不存在；"),
                log.getRowErrors(0));

        // 二组 now exists in f's activity. User 7 is made a collaborator of f.group (一组) and becomes
        // the current user.
        ImportFixture.save("oatr_reviewgroup", "number", "G2", "name", "二组", "reviewactivity", f.activity);
        ImportFixture.collaborator(f.group, 7L);
        RequestContext.get().setCurrUserId(7L);
        // With the flag at "1" the lookup is narrowed to the collaborator's own groups: 二组 fails
        // the reference check, while 一组 passes and its first error comes from a later rule.
        log = f.runner("reviewobject_new_preset", "1").importRows(rows(
                row("number", "E105", "name.zh_CN", "吴十", "reviewgroup.name", "二组"),
                row("number", "E106", "name.zh_CN", "郑一", "reviewgroup.name", "一组")));
        assertEquals("引用数据不存在或不在可选范围内：reviewgroup.name=二组", log.getRowErrors(0).get(0));
        assertFalse(log.getRowErrors(1).get(0).startsWith("引用数据"));
    }

    /** The BO the plug-in's validator builds for the activity, for rules behind the licence check. */
    private static ReviewImportFun.ReviewImportFunBO bo(ImportFixture f, String orgScope, List<Long> adminOrgs, String... numbers) {
        ReviewImportFun.ReviewImportFunBO bo = new ReviewImportFun.ReviewImportFunBO();
        // talentFileRange holds the files matched by the activity's person scope. adminorgscope
        // holds the admin org ids as JSON text, orgscope is the caller's raw JSON id list, and
        // searchTalentFileByNumbers holds the files found for the given numbers.
        bo.addOthParam("talentFileRange", ServiceFactory.getService(ReviewActivityApplicationService.class)
                .listActivityTalentFilesByPersonScope((Long) f.activity.getPkValue()));
        bo.addOthParam("adminorgscope", SerializationUtils.toJsonString(adminOrgs));
        bo.addOthParam("orgscope", orgScope);
        bo.addOthParam("searchTalentFileByNumbers",
                ServiceFactory.getService(TalentFileQueryService.class).listTalentFileByNumbers(Arrays.asList(numbers)));
        return bo;
    }

    private static String check(ReviewImportFun.ReviewImportFunBO bo, String number, String name) {
        // The row carries only number and a zh_CN name, the same fields the import columns number
        // and name.zh_CN fill. The rule's message is null when the row passes.
        bo.setRowJson(JSONObject.parseObject("{\"number\":\"" + number + "\",\"name\":{\"zh_CN\":\"" + name + "\"}}"));
        return ReviewObjImportFun.personPermitRangeVerify().execute(bo).getErrorMsg();
    }

    @Test
    public void behindTheLicenceAPersonMustBeInTheScopeAndTheOrgsAndAllOrgsPermissionRestrictsNothing() {
        ImportFixture f = ImportFixture.create("B");
        // E100 sits under hq and E200 under branch. The person-scope filter matches only number
        // E100, and the activity's admin org entry lists hq.
        DynamicObject hq = ImportFixture.save("bos_org", "name", "总部");
        DynamicObject branch = ImportFixture.save("bos_org", "name", "分部");
        talentFile("E100", "赵六", hq);
        talentFile("E200", "钱七", branch);
        FilterCondition scope = new FilterCondition();
        scope.setFilterRow(Collections.singletonList(new SimpleFilterRow("number", "=", "E100")));
        f.activity.set("perscopefilter_tag", SerializationUtils.toJsonString(scope));
        f.activity.getDynamicObjectCollection("adminorgentry").addNew().set("adminorgvid", hq);
        DataStore.save(f.activity);
        // Read back through the service after saving, so the ids reflect the stored adminorgentry.
        List<Long> adminOrgs = ServiceFactory.getService(ReviewActivityApplicationService.class).getActivityAdminorgIds(f.activity);

        // An empty org scope "[]" restricts nothing: E100 is in the person scope and in hq, so the
        // check passes.
        assertNull(check(bo(f, "[]", adminOrgs, "E100"), "E100", "赵六"));
        // An org scope holding only branch excludes E100's org hq, which yields the
        // no-data-permission message.
        assertEquals("当前活动下无人才档案数据权限；", check(bo(f, "[" + branch.getPkValue() + "]", adminOrgs, "E100"), "E100", "赵六"));
        // E200 is outside the number = E100 person scope, so the message names the person.
        assertEquals("钱七不符合该盘点活动的人员范围规则。", check(bo(f, "[]", adminOrgs, "E200"), "E200", "钱七"));
        // The name "赵" does not match "赵六", so the row is treated as having no talent file.
        assertEquals("人才档案不存在；", check(bo(f, "[]", adminOrgs, "E100"), "E100", "赵"));
    }

    @Test
    public void confirmedRowsGoToImportobjsaveWithTheActivityAndTheirCurrentTalentFiles() {
        ImportFixture f = ImportFixture.create("B");
        DynamicObject file = talentFile("E100", "赵六", ImportFixture.save("bos_org", "name", "总部"));
        // A second, non-current version of E100 for the same person; only the current file's pk
        // may appear in talentFiles.
        ImportFixture.save("tdcs_talentfile", "number", "E100", "person", file.get("person"), "datastatus", "1",
                "iscurrentversion", false, "isprimary", true);
        DynamicObject row = EntityMetadataCache.getDataEntityType("oatr_reviewobject").createInstance();
        row.set("number", "E100");
        row.set("reviewgroup", f.group);
        // The extension JSON the plug-in reads: the activity id and isCollaborator "0".
        String ext = "{\"activityId\":" + f.activity.getPkValue() + ",\"isCollaborator\":\"0\"}";
        BeforeCallOperationEventArgs args = new BeforeCallOperationEventArgs(ext, new ImportContext("new"),
                new DynamicObject[] {row}, Collections.emptyList());
        new ReviewObjImportPlugin().beforeCallOperation(args);

        // The plug-in routes oatr_reviewobject to importobjsave. The option carries activityId as
        // a string, talentFiles as a JSON id list, and successData holding each row's pkValue.
        assertEquals("importobjsave", args.getSubmitOPs().get("oatr_reviewobject"));
        OperateOption option = args.getOperateOptions().get("oatr_reviewobject");
        assertEquals(String.valueOf(f.activity.getPkValue()), option.getVariableValue("activityId"));
        assertEquals(Collections.singletonList(file.getPkValue()), JSONArray.parseArray(option.getVariableValue("talentFiles"), Long.class));
        assertEquals(row.getPkValue(), JSONArray.parseArray(option.getVariableValue("successData")).getJSONObject(0).getLong("pkValue"));

        // Running the operation with that option still leaves no stored object numbered E100, as
        // the query asserts.
        OperationServiceHelper.executeOperate("importobjsave", "oatr_reviewobject", new DynamicObject[] {row}, option);
        assertTrue(DataStore.query("oatr_reviewobject", Collections.singletonList(new QFilter("number", "=", "E100")), null).isEmpty());
    }
}
