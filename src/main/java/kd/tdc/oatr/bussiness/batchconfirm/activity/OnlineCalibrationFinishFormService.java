/*
 * Guards the finish-calibration operation for one calibration session. On a first pass, every
 * calibration row of the session is checked. A moved position with no reason fails when the
 * session requires reasons, and any message from extension plugins also fails the row. The
 * operation is then always cancelled, and a modal page opens: a no-pass list if any row failed,
 * otherwise a confirm page with grid-ratio statistics. When a page closes with iscofirm true, the
 * callback re-invokes the same operation with a confirmed flag, so the second pass skips all
 * checks and the operation runs.
 */
package kd.tdc.oatr.bussiness.batchconfirm.activity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.tdc.oatr.onlinecalibrate.IValidateOnlineCalibration;

/**
 * 完成校准的校验：有人员校准不通过时打开不通过提示页；否则打开校准结果确认页，确认（iscofirm）后不再校验地完成校准
 */
public class OnlineCalibrationFinishFormService {
    /** 校准结果确认页 */
    public static final String FORM_CONFIRM = "oatr_finishcalconfirm";
    /** 校准不通过提示页 */
    public static final String FORM_NO_PASS = "oatr_finishcalnopass";

    /**
     * Option variable set to 1 by the close callback. Its presence marks the second,
     * already-confirmed pass.
     */
    private static final String OPTION_CONFIRMED = "finishConfirmed";
    private static final HRBaseServiceHelper SESSION_HELPER = new HRBaseServiceHelper("oatr_calibratesession");
    private static final HRBaseServiceHelper CALIBRATION_HELPER = new HRBaseServiceHelper("oatr_onlinecalibration");

    /**
     * 完成校准操作前执行校验器；打开结果页时取消本次操作
     */
    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs args, String operateKey, AbstractFormPlugin plugin) {
        OperateOption option = ((FormOperate) args.getSource()).getOption();
        // Without this early return, the re-invoked operation would be cancelled again and the
        // page would reopen endlessly.
        if ("1".equals(option.getVariableValue(OPTION_CONFIRMED, ""))) {
            return;
        }
        // The operation option must carry activityId and calSessionId as numeric strings, or
        // parseLong throws.
        long activityId = Long.parseLong(option.getVariableValue("activityId"));
        long sessionId = Long.parseLong(option.getVariableValue("calSessionId"));
        DynamicObject session = SESSION_HELPER.queryOne(sessionId);
        // Rows are sorted by person number, so the no-pass list and the export follow that order.
        DynamicObject[] rows = CALIBRATION_HELPER.query("person,calibratebefore,calibrateresult,calibratereason",
                new QFilter[] {new QFilter("calibratesession.id", "=", sessionId)}, "person.number");
        // Reasons are required only when the session's calibratereason field is 1. A missing
        // session never requires them.
        boolean requireReason = session != null && "1".equals(session.getString("calibratereason"));
        // The proxy gives access to extension implementations of the online calibration validation
        // interface; each person's check calls through it.
        HRPluginProxy<IValidateOnlineCalibration> proxy = HRPlugInProxyFactory.create(null, IValidateOnlineCalibration.class,
                "kd.sdk.tdc.oatr.onlinecalibrate.IValidateOnlineCalibration", null);
        List<Map<String, Object>> noPassData = new ArrayList<>();
        for (DynamicObject row : rows) {
            String noPassReason = validatePerson(row, requireReason, activityId, sessionId, proxy);
            if (noPassReason != null) {
                Map<String, Object> data = new LinkedHashMap<>(3);
                data.put("personnumber", row.getString("person.number"));
                data.put("personname", row.getString("person.name"));
                data.put("nopassreason", noPassReason);
                noPassData.add(data);
            }
        }
        // Both outcomes cancel this pass. The operation itself only runs through
        // callOperateCloseCallback.
        args.setCancel(true);
        FormShowParameter page = new FormShowParameter();
        page.getOpenStyle().setShowType(ShowType.Modal);
        if (!noPassData.isEmpty()) {
            page.setFormId(FORM_NO_PASS);
            page.setCustomParam("noPassNum", String.valueOf(noPassData.size()));
            // A missing session leaves the file name as just the localized suffix.
            page.setCustomParam("excelname", (session == null ? "" : session.getString("name"))
                    + ResManager.loadKDString("校准不通过人员", "OnlineCalibrationFinishFormService_3", "tdc-oatr-business"));
            page.setCustomParam("exportdatalist", noPassData);
            page.setCustomParam("headdatalist", heads(new String[][] {{"personnumber", "工号"}, {"personname", "姓名"},
                {"nopassreason", "不通过原因"}}));
        } else {
            page.setFormId(FORM_CONFIRM);
            setConfirmParams(page, session, rows);
        }
        // The action id is the operation key, which callOperateCloseCallback reads back through
        // getActionId to re-invoke it.
        page.setCloseCallBack(new CloseCallBack(plugin, operateKey));
        plugin.getView().showForm(page);
    }

    /**
     * 结果确认页关闭：确认（iscofirm）时不再校验地执行完成校准
     */
    @SuppressWarnings("unchecked")
    public void callOperateCloseCallback(ClosedCallBackEvent e, AbstractFormPlugin plugin) {
        Object returnData = e.getReturnData();
        // Only a Map holding Boolean TRUE under iscofirm continues. A string "true", null data, or
        // any other close does nothing.
        if (!(returnData instanceof Map) || !Boolean.TRUE.equals(((Map<String, Object>) returnData).get("iscofirm"))) {
            return;
        }
        OperateOption option = OperateOption.create();
        // A fresh option carries only the flag, so activityId and calSessionId are not needed on
        // this pass.
        option.setVariableValue(OPTION_CONFIRMED, "1");
        plugin.getView().invokeOperation(e.getActionId(), option);
    }

    /**
     * 人员校准不通过的原因，通过时为null：要求原因时调整过的人员须有原因，且扩展校验没有提示
     */
    private static String validatePerson(DynamicObject row, boolean requireReason, long activityId, long sessionId,
            HRPluginProxy<IValidateOnlineCalibration> proxy) {
        String before = row.getString("calibratebefore");
        String result = row.getString("calibrateresult");
        // A move means the result is non-blank and differs from before after trimming. For
        // example, before A1-1 and result " A1-1 " is not a move, and a blank result never is.
        boolean moved = result != null && !result.trim().isEmpty() && !result.trim().equals(before == null ? "" : before.trim());
        String reason = row.getString("calibratereason");
        if (requireReason && moved && (reason == null || reason.trim().isEmpty())) {
            return ResManager.loadKDString("未填写校准原因。", "OnlineCalibrationFinishFormService_4", "tdc-oatr-business");
        }
        long personId = row.getLong("person.id");
        // Messages from the proxy call are filtered for null and empty values, then concatenated
        // with no separator. An empty join means the person passes.
        String msgs = proxy.callReplaceIfPresent(plugin -> plugin.validateCalibrationPerson(activityId, sessionId, personId)).stream()
                .filter(msg -> msg != null && !msg.isEmpty()).collect(Collectors.joining());
        return msgs.isEmpty() ? null : msgs;
    }

    /**
     * 确认页参数：人数、校准后落位符合/超出建议占比的格子、导出数据
     */
    private static void setConfirmParams(FormShowParameter page, DynamicObject session, DynamicObject[] rows) {
        // Counts placed people per grid. The key is the part of the position before the first
        // hyphen, so B2-3 counts toward B2.
        Map<String, Integer> gridCount = new HashMap<>(16);
        for (DynamicObject row : rows) {
            String position = row.getString("calibrateresult");
            // The post-calibration position is used when present; otherwise the pre-calibration
            // one. Positions without a hyphen are not counted.
            if (position == null || position.trim().isEmpty()) {
                position = row.getString("calibratebefore");
            }
            if (position != null && position.contains("-")) {
                gridCount.merge(position.trim().split("-")[0], 1, Integer::sum);
            }
        }
        // 占比以地图上落位的人数为分母，与校准看板一致
        int placed = gridCount.values().stream().mapToInt(Integer::intValue).sum();
        List<String> fit = new ArrayList<>();
        List<String> noFit = new ArrayList<>();
        String config = session == null ? null : session.getString("talentmapconfig_tag");
        // A missing or empty config becomes an empty object, so the lookups below yield empty
        // arrays and no grids are listed.
        JSONObject mapConfig = config == null || config.isEmpty() ? new JSONObject() : JSON.parseObject(config);
        Map<String, JSONObject> blocks = new LinkedHashMap<>(16);
        JSONArray gridBlocks = mapConfig.getJSONObject("gridData") == null ? new JSONArray()
                : mapConfig.getJSONObject("gridData").getJSONArray("gridBlocks");
        // Blocks are indexed by their number, so ratio entries can find them through gridBlockNo.
        gridBlocks.forEach(block -> blocks.put(((JSONObject) block).getString("number"), (JSONObject) block));
        JSONArray ratios = mapConfig.getJSONObject("distributionRatio") == null ? new JSONArray()
                : mapConfig.getJSONObject("distributionRatio").getJSONArray("values");
        for (Object one : ratios) {
            JSONObject ratio = (JSONObject) one;
            // Ratio entries whose grid block is not in the config are skipped.
            JSONObject block = blocks.get(ratio.getString("gridBlockNo"));
            if (block == null) {
                continue;
            }
            String customNumber = block.getString("customNumber");
            // The display name is the block's name text; without a name object it falls back to
            // customNumber. Counts are looked up by customNumber, so position prefixes must match
            // it.
            String name = block.getJSONObject("name") == null ? customNumber : block.getJSONObject("name").getString("text");
            BigDecimal advise = toRatio(ratio.getString("ratio"));
            // The actual share uses 4 decimals, HALF_UP. For example, 3 of 12 placed gives 0.2500.
            // Against an advised 20%, which is 0.2000, the grid exceeds and lands in noFit. With
            // nobody placed, every share is zero.
            BigDecimal actual = placed == 0 ? BigDecimal.ZERO
                    : new BigDecimal(gridCount.getOrDefault(customNumber, 0)).divide(new BigDecimal(placed), 4, RoundingMode.HALF_UP);
            // A missing or unparsable advised ratio counts as fitting.
            if (advise == null || actual.compareTo(advise) <= 0) {
                fit.add(name);
            } else {
                noFit.add(name);
            }
        }
        // The total counts every calibration row, including people with no position.
        page.setCustomParam("lbl_allnum", String.valueOf(rows.length));
        page.setCustomParam("isShowExt", "0");
        page.setCustomParam("lbl_fitnum", String.valueOf(fit.size()));
        page.setCustomParam("lbl_fit", String.join("、", fit));
        page.setCustomParam("isShowFit", fit.isEmpty() ? "0" : "1");
        page.setCustomParam("lbl_nofitnum", String.valueOf(noFit.size()));
        page.setCustomParam("lbl_nofit", String.join("、", noFit));
        page.setCustomParam("isShowNotFit", noFit.isEmpty() ? "0" : "1");
        // The closing prompt depends only on whether any grid exceeded its advised share.
        page.setCustomParam("lbl_final", noFit.isEmpty()
                ? ResManager.loadKDString("校准后落位均符合建议占比，确认完成校准？", "OnlineCalibrationFinishFormService_0", "tdc-oatr-business")
                : ResManager.loadKDString("有格子超出建议占比，仍要完成校准？", "OnlineCalibrationFinishFormService_1", "tdc-oatr-business"));
        page.setCustomParam("excelname", (session == null ? "" : session.getString("name"))
                + ResManager.loadKDString("校准结果", "OnlineCalibrationFinishFormService_2", "tdc-oatr-business"));
        // Export rows keep the person-number order of the query.
        List<Map<String, Object>> exportData = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            Map<String, Object> data = new LinkedHashMap<>(5);
            data.put("personnumber", row.getString("person.number"));
            data.put("personname", row.getString("person.name"));
            data.put("calibratebefore", row.getString("calibratebefore"));
            data.put("calibrateresult", row.getString("calibrateresult"));
            data.put("calibratereason", row.getString("calibratereason"));
            exportData.add(data);
        }
        page.setCustomParam("exportdatalist", exportData);
        page.setCustomParam("headdatalist", heads(new String[][] {{"personnumber", "工号"}, {"personname", "姓名"},
            {"calibratebefore", "校准前落位"}, {"calibrateresult", "校准后落位"}, {"calibratereason", "校准原因"}}));
    }

    /** 导出表头（JSON）：每列{字段别名, 显示名} */
    private static String heads(String[][] columns) {
        JSONArray heads = new JSONArray();
        for (String[] column : columns) {
            // An ordered JSONObject keeps fieldAlias ahead of displayName in the output.
            JSONObject head = new JSONObject(true);
            head.put("fieldAlias", column[0]);
            head.put("displayName", column[1]);
            heads.add(head);
        }
        return heads.toJSONString();
    }

    /** "20%" -> 0.2000；无法解析时为null */
    private static BigDecimal toRatio(String ratio) {
        if (ratio == null || ratio.trim().isEmpty()) {
            return null;
        }
        try {
            // Input without a % sign is still read as a percentage: 0.5 becomes 0.0050, not 0.5.
            return new BigDecimal(ratio.trim().replace("%", "")).divide(new BigDecimal(100), 4, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
