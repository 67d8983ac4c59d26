/*
 * Drives the import of dimension results for review objects tied to one review activity, which it
 * reads from the JSON extParams string shared by every hook. On export, each activity dimension
 * becomes an extra text column of the template. The template check strips those columns and fails
 * on any other unexpected field. Loaded data is limited to the activity's objects whose review
 * status is not E. A custom validator runs a chain of ReviewImportFun checks on each row, and
 * before save the bill data, activity id, group ids, collaborator flag and import type go to the
 * "importdimsave" operation through an OperateOption.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.sdk.tdc.oatr.reviewobject.IDimResultImportExtendService;
import kd.sdk.tdc.oatr.reviewobject.IDimensionOriginalValueExtendService;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewTalentMapConfigApplicationService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.common.bo.ReviewImportFieldInfo;
import kd.tdc.oatr.common.bo.ValidateResult;
import kd.tdc.oatr.common.utils.PropUtils;
import kd.tdc.oatr.formplugin.web.common.ImportIgnoreValidateHandler;

/**
 * @Description: 考核对象 维度结果 导入
 */
public class ReviewObjImportDimResultPlugin implements HRImportPlugin, Serializable {

    private static final HRBaseServiceHelper REVIEW_OBJ_REPOSITORY = new HRBaseServiceHelper("oatr_reviewobject");
    private static final HRBaseServiceHelper ACTIVITY_REPOSITORY = new HRBaseServiceHelper("oatr_reviewactivity");
    /**
     * Columns read for each review object matched by number in the custom validator; it passes
     * these objects to every ReviewImportFun check through setDynamicObjects.
     */
    private static final String SELECT_PROP = String.join(",",
            "reviewactivity", "entryentity_dimension", "dimension", "dimensionvalue" , "entryentity_mapbefore", "mapbeforekey", "mapbeforename", "mapbeforevalue","reviewstatus", "reviewgroup", "talentfile");
    private static final long serialVersionUID = 1L;

    private static final Log LOG = LogFactory.getLog(ReviewObjImportDimResultPlugin.class);

    /**
     * 追加 导出模板 维度列 画像结果
     * */
    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        HRImportPlugin.super.beforeCreateHeaderColumn(args);

        // 如果导出模板 不是 【考核对象】单据 则，直接return
        Optional<ExportHeaderWriterFormat> formatOptional = args.getHeaderWriterFormats().stream().filter(format -> HRStringUtils.equals(format.getEnityName(), REVIEW_OBJ_REPOSITORY.getEntityName())).findFirst();
        if (!formatOptional.isPresent()) {
            return;
        }
        ExportHeaderWriterFormat exportHeaderWriterFormat = formatOptional.get();
        // Loads the activity from the id in extParams, and each of its dimension entries below
        // adds one column.
        DynamicObject activityDO = getActivityDO(args.getExtParams());

        // 追加导入字段 字段名称 字段标识 字段类型
        activityDO.getDynamicObjectCollection("dimesionentry")
                .forEach(entryRow -> {
                    DynamicObject reviewDimension = entryRow.getDynamicObject("reviewdimension");

                    // 字段标识 追加到 导出模板 左上角 第一列 第一个 字段标识 单元格里
                    exportHeaderWriterFormat.getFields().add(reviewDimension.getString("number"));

                    Map<String, Object> dimResultProp = new HashMap<>(8);
                    // 字段名称 为维度名称
                    dimResultProp.put("DisplayName", reviewDimension.getString("name"));
                    // 字段类型 【文本】
                    dimResultProp.put("InputType", "varchar");
                    // Every dimension column is plain text with no property type, whatever kind of
                    // value the dimension holds.
                    dimResultProp.put("PropType", null);
                    dimResultProp.put("InputDesc", ResManager.loadKDString("文本", "ReviewObjImportDimResultPlugin_1", "tdc-oatr-formplugin", new Object[0]));

                    // 追加到  导出模板
                    exportHeaderWriterFormat.getProperties().put(reviewDimension.getString("number"), dimResultProp);
                });
    }

    /**
     * 校验导入的模板是否正确
     */
    @Override
    public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
        HRImportPlugin.super.beforeTemplateValidate(args);

        // 维度字段不参与模板校验
        args.setIgnoreValidateMap(ImmutableMap.of(REVIEW_OBJ_REPOSITORY.getEntityName(),
                getFieldKeyList(args.getExtParams()).stream()
                .map(ReviewImportFieldInfo::getKey)
                .collect(Collectors.toList())));
    }

    /**
     * 列出当前维度的字段
     * @param extParams 参数
     * @return 字段设置
     */
    private List<ReviewImportFieldInfo> getFieldKeyList(String extParams) {
        // Re-queries the activity on each call and maps every dimension entry to a key/name pair
        // read from the entry's reviewdimension. The keys are the same numbers used as column
        // fields when the header is built.
        DynamicObject reviewActivityDO = getActivityDO(extParams);
        DynamicObjectCollection evalEntryEntity = reviewActivityDO.getDynamicObjectCollection("dimesionentry");
        // 维度列表
        return evalEntryEntity.stream()
                .map(dy -> new ReviewImportFieldInfo(
                        dy.getString(PropUtils.getNumberDot("reviewdimension")),
                        dy.getString(PropUtils.getNameDot("reviewdimension"))
                )).collect(Collectors.toList());
    }

    @Override
    public void afterTemplateValidate(AfterTemplateValidateEventArgs args) {
        HRImportPlugin.super.afterTemplateValidate(args);
        // Starts from the fields found in the uploaded template. It removes ignoreField(), every
        // "name." field, "number" and the dimension keys, and any field left over means the wrong
        // template was chosen. For example, a template with number, a name. field and D01 leaves
        // nothing, but an extra reviewstatus column produces the error.
        Collection<String> fieldList = args.getEntityFields().get("oatr_reviewobject");
        fieldList.removeAll(ignoreField()); //忽略字段
        fieldList.removeIf(field -> (HRStringUtils.isNotEmpty(field) && field.startsWith("name.")) || HRStringUtils.equals(field, "number"));
        fieldList.removeAll(getFieldKeyList(args.getExtParams()).stream().map(ReviewImportFieldInfo::getKey).collect(Collectors.toList()));
        if (!fieldList.isEmpty()) {
            //抛出消息
            args.setErrorMsg(ResManager.loadKDString("导入的模板有误，请选择正确的模板。", "ReviewObjImportDimResultPlugin_0", "tdc-oatr-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
        HRImportPlugin.super.beforeLoadEntity(args);
        // Each loading filter given by the framework is combined with the activity id and the
        // status-not-E condition.
        QFilter qFilterAdd = getCommonQFilter(args.getExtParams());
        for (QFilter qFilter : args.getqFilters()) {
            qFilter.and(qFilterAdd);
        }
    }

    @Override
    public void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
        HRImportPlugin.super.beforeShowTemplateSelectList(args);
        // 过滤 考核对象导入模板列表，排除以下预置模板
        List<String> templateNumbers = new ArrayList<>(5);
        templateNumbers.add("reviewobject_new_preset");
        templateNumbers.add("evalinfo_new_preset");
        templateNumbers.add("evalinfo_update_preset");
        templateNumbers.add("evalinfo_updateandnew_preset");

        QFilter filter = new QFilter("number","not in",templateNumbers);
        // Replaces any filter list already on args with this single exclusion filter.
        args.setqFilterList(new ArrayList<>(Collections.singletonList(filter)));
    }

    /**
     * Used when loading entities, so objects in status E are left out there.
     */
    private QFilter getCommonQFilter(String extParam) {
        // 导入时只校验 参与考核的 状态不为 E 的数据
        return new QFilter("reviewactivity", "=", getActivityId(extParam))
                .and(new QFilter("reviewstatus", "!=", "E"));
    }

    /**
     * Used by the validator's number lookup, so objects in status E are still found there and left
     * to the ReviewImportFun checks.
     */
    private QFilter getCommonQFilterNoStatus(String extParam) {
        // 查全量数据，不校验参与考核的状态
        return new QFilter("reviewactivity", "=", getActivityId(extParam));
    }

    /**
     * 忽略导入校验的字段，子类覆写，此方法中处理不必进行导入业务校验的非空字段
     */
    protected List<String> ignoreField() {
        // Subclasses override this to return field keys dropped from the template field list in
        // afterTemplateValidate. The default drops nothing.
        return Collections.emptyList();
    }

    /**
     * 【开始前】校验
     */
    @Override
    public void beforeValidate(BeforeValidateEventArgs args) {
        HRImportPlugin.super.beforeValidate(args);
        // With no rows there is nothing to convert, so the extension service is never created.
        if (args.getBillDatas().isEmpty()) {
            return;
        }

        String extParamsStr = args.getExtParams();
        JSONObject extParams = JSONObject.parseObject(extParamsStr);

        // Excel 行列表，同时包含多个考核对象
        List<JSONObject> dimData = args.getBillDatas().stream()
                .map(importBillData -> importBillData.getData().getJSONObject("oatr_reviewobject"))
                .collect(Collectors.toList());

        HRPluginProxy<IDimResultImportExtendService> pluginProxy = HRPlugInProxyFactory.create(null, IDimResultImportExtendService.class,
                "kd.sdk.tdc.oatr.reviewobject.IDimResultImportExtendService", null);
        // The converter runs only when an extension is present and agrees through
        // isUseDimResultImportConvertor for these extParams. The lambda returns null because no
        // replacement value is used.
        pluginProxy.callReplaceIfPresent(plugin -> {
            if (plugin != null && plugin.isUseDimResultImportConvertor(extParams)) {
                plugin.dimResultImportConvertor(extParams, dimData);
            }
            return null ;
        });
    }

    /**
     * 校验初始化
     */
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        HRImportPlugin.super.beforeInitValidator(args);
        // The custom validator does the row checks here, and the data-rule permission validator is
        // replaced by ImportIgnoreValidateHandler.
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new AbstractValidateHandler() {
            /**
             * 校验器执行顺序
             */
            @Override
            public ValidatorOrderEnum setValidatorRole() {
                return ValidatorOrderEnum.DEFAULT;
            }
            @Override
            public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
                // 1. 通过编号 获取到 考核对象
                List<String> numberList = billDataList
                        .stream()
                        .map(data -> data.getData().getJSONObject(REVIEW_OBJ_REPOSITORY.getEntityName()).getString("number"))
                        .collect(Collectors.toList());
                // 批量查询，返回 oatr_reviewobject 考核对象 实体
                DynamicObject[] reviewObjectDOArr = getReviewObjectByNumber(args.getExtParams(),numberList);

                LOG.info("importDyCol_dim_getReviewObjectByNumber:{}",Arrays.stream(reviewObjectDOArr).map(dy->dy.getLong("id")).collect(Collectors.toList()));

                // A single parameter object is shared by all rows. Its extra parameters are filled
                // once, and only the import type, objects and row JSON are set again before each
                // check.
                ReviewImportFun.ReviewImportFunBO reviewImportFunBO = new ReviewImportFun.ReviewImportFunBO();

                // 2. 当前用户是否以协同者身份导入
                boolean isCollaborator = HRStringUtils.equals("1", getCollaboratorParam(args.getExtParams()));
                // 添加有操作权限考核对象
                DynamicObject[] reviewObjectWithPerm = ((ReviewActivityQueryService)ServiceFactory.getService(ReviewActivityQueryService.class)).getReviewObjectWithPerm(getActivityId(args.getExtParams()));
                reviewImportFunBO.addOthParam("permVerify", reviewObjectWithPerm);
                LOG.info("importDyCol_dim_getReviewObjectWithPerm:{}",Arrays.stream(reviewObjectWithPerm).map(dy->dy.getLong("id")).collect(Collectors.toList()));

                // 考核活动是否结束
                reviewImportFunBO.addOthParam("activityEnd", ((ReviewActivityQueryService)ServiceFactory.getService(ReviewActivityQueryService.class)).getReviewActivityEnd(getActivityId(args.getExtParams())));
                reviewImportFunBO.addOthParam("activity", getActivityDO(args.getExtParams()));
                reviewImportFunBO.addOthParam("isCollaborator", isCollaborator);

                if (isCollaborator) {
                    // Only in collaborator mode are the groups where the current user is an active
                    // collaborator added, serialized as a JSON string.
                    reviewImportFunBO.addOthParam("collaborator_group", JSONObject.toJSONString(getCollaboratorGroup(args.getExtParams())));
                }

                // 维度 校验配置信息
                Map<String, Map<Long, Map<String, Object>>> dimValidateInfo = getDimValidateInfo(billDataList, args.getExtParams());
                reviewImportFunBO.addOthParam("dimValidateInfo", dimValidateInfo);

                // 3. 开始校验，forEach: Excel 中每一行维度信息
                for (ImportBillData importBillData : billDataList) {
                    JSONObject fieldJson = importBillData.getData().getJSONObject(REVIEW_OBJ_REPOSITORY.getEntityName());
                    // 逐个执行校验方法
                    for (ReviewImportFun reviewImportFun : getValidatorList()) {
                        String importType = args.getContext().getImporttype();
                        reviewImportFunBO.setRowImportType(importType);
                        reviewImportFunBO.setDynamicObjects(reviewObjectDOArr);

                        reviewImportFunBO.setRowJson(fieldJson);
                        ValidateResult result = reviewImportFun.execute(reviewImportFunBO);
                        // 校验出错
                        if (!result.getResult()) {
                            ImportRowErrorLog importRowErrorLog = new ImportRowErrorLog(
                                    importBillData.getSheetName()
                                    , importBillData.getStartIndex()
                                    , importBillData.getEndIndex()
                                    , result.getErrorMsg()
                                    , importLog
                            );
                            importLog.writeRowLog(importRowErrorLog);
                        }
                    }
                }
            }

            private Map<String, Map<Long, Map<String, Object>>> getDimValidateInfo(List<ImportBillData> billDataList, String extParams) {
                // 维度字段 key
                List<String> fieldKeyList = getFieldKeyList(extParams).stream().map(ReviewImportFieldInfo::getKey).collect(Collectors.toList());
                // 查询 表[ oatr_reviewdimension ] 维度
                HRBaseServiceHelper dimServiceHelper = new HRBaseServiceHelper("oatr_reviewdimension");
                // Loads id and number of every dimension record, with no filter, to turn dimension
                // numbers into ids.
                final DynamicObject[] dimDOArr = dimServiceHelper.query("id,number", new QFilter[]{});
                // 1. billDataList 每行中，维度字段的 导入 值

                Map<String, Map<Long, Object>> validateParam = billDataList.stream()
                        .map(billData -> billData.getData().getJSONObject("oatr_reviewobject"))
                        .filter(data -> !CollectionUtils.isEmpty(data))
                        .collect(Collectors.toMap(
                                data -> String.join("_", data.getString("number"), ReviewImportFun.getName(data))
                                , data -> {
                                    // 当前行 维度id 与 导入值 的映射
                                    Map<Long, Object> map = new HashMap<>(fieldKeyList.size());
                                    // Example: dimension D01 with id 100 and cell text "A" gives
                                    // the entry {100: "A"} for that row. A dimension number with
                                    // no matching dimension record is skipped rather than
                                    // reported.
                                    for (String dyKey : fieldKeyList) {
                                        Optional<Long> dimIdOp = Arrays.stream(dimDOArr)
                                                .filter(dim -> HRStringUtils.equals(dyKey, dim.getString("number")))
                                                .map(dim -> dim.getLong("id")).findFirst();
                                        if (!dimIdOp.isPresent()) {
                                            continue;
                                        }
                                        map.put(dimIdOp.get(), data.getString(dyKey));
                                    }
                                    return map;
                                }, (v1, v2) -> v1
                        ));
                // 2. 校验 维度 类型的 字段
                Map<String, Map<Long, Map<String, Object>>> result = ((ReviewTalentMapConfigApplicationService) ServiceFactory.getService(ReviewTalentMapConfigApplicationService.class))
                        .validateDimensionData(validateParam, getActivityId(extParams));
                LOG.info("getDimValidateInfo: activityId:{}, validateDimensionData:{}, result:{}", getActivityId(extParams), validateParam,result);
                return result;
            }
        });
        // Replaces the data-rule permission validator for this import with
        // ImportIgnoreValidateHandler.
        args.setValidator(ValidatorEnum.DATA_RULE_PERM_VALIDATOR, new ImportIgnoreValidateHandler());
    }

    /**
     * 【确定】 执行保存 <br/>
     * 设置入参，用于在 【提交前】校验
     */
    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        HRImportPlugin.super.beforeCallOperation(args);
        OperateOption option = OperateOption.create();
        // 校验数据
        option.setVariableValue("billData", JSONObject.toJSONString(args.getImportBillDatas()));
        option.setVariableValue("activityId", String.valueOf(getActivityId(args.getExtParams())));
        option.setVariableValue("groupId", JSONObject.toJSONString(getGroupId(args.getExtParams())));
        option.setVariableValue("isCollaborator", getCollaboratorParam(args.getExtParams()));
        // 导入类型
        option.setVariableValue("importtype", args.getContext().getImporttype());

        // option 注入到服务端的【提交前】校验 接口
        args.setOperateOptions(ImmutableMap.of(REVIEW_OBJ_REPOSITORY.getEntityName(), option));
        // 设置操作执行子操作,走导入后的保存
        args.setSubmitOPs(ImmutableMap.of(REVIEW_OBJ_REPOSITORY.getEntityName(), "importdimsave"));
    }

    private String getCollaboratorParam(String extParam) {
        if (HRStringUtils.isEmpty(extParam)) {
            // An empty extParams gives "". A missing key gives null, which callers treat as not
            // being a collaborator.
            return "";
        }
        final JSONObject jsonObject = JSONObject.parseObject(extParam);
        return jsonObject.getString("isCollaborator");
    }

    private List<Long> getCollaboratorGroup(String extParam) {
        final long activityId = getActivityId(extParam);
        long currUserId = RequestContext.get().getCurrUserId();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("oatr_reviewgroup");
        QFilter qFilter = new QFilter("reviewactivity", "=", activityId);
        // Reads collaborator entries of every group in the activity.
        final DynamicObject[] dynamicObjects = serviceHelper.query("entryentity,colstatus,collaborator", new QFilter[]{qFilter});
        // Keeps a group when at least one of its entries has colstatus "1" and its collaborator id
        // equals the current user.
        List<Long> havePermGroup = Arrays.stream(dynamicObjects)
                .filter(dynamicObject -> dynamicObject.getDynamicObjectCollection("entryentity")
                        .stream()
                        .anyMatch(dy -> HRStringUtils.equals(dy.getString("colstatus"), "1")
                                && dy.getLong(PropUtils.getIdDot("collaborator")) == currUserId)
                ).map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        LOG.info("importDyCol_dim_getCollaboratorGroup_havePermGroup:{}",havePermGroup);
        return havePermGroup;
    }

    /**
     * 获取 考核对象导入-维度成果 相关的 校验 功能类 获取 ReviewImportFun 实例 列表
     */
    protected List<ReviewImportFun> getValidatorList() {
        // Checks run in list order: existence, permission range, the optional dimension value
        // check, then activity status.
        List<ReviewImportFun> validatorList = new LinkedList<>();
        // 是否存在
        validatorList.add(ReviewImportFun.personVerify());
        // 权限范围
        validatorList.add(ReviewImportFun.personRangeVerify());
        Map<String, Object> extendArgs = getExtendServiceData();

        // 是否启用维度值校验
        boolean isEnableDimValueValidator = (Boolean) extendArgs.get("isEnableDimValueValidator");
        if (isEnableDimValueValidator) {
            // 维度 校验配置项 校验
            validatorList.add(ReviewImportFun.dimValueVerify());
        }
        // 当前考核状态校验
        validatorList.add(ReviewImportFun.activityStatusVerify());

        return validatorList;
    }

    /**
     * 考核活动 实体信息， 只查询 【维度信息分录】、【维度】和 选择状态 字段
     */
    private DynamicObject getActivityDO(String extParam) {
        // Every call queries the activity again, loading only the dimension entry, the dimension
        // and the select status.
        return getActivityDO(getActivityId(extParam));
    }

    private DynamicObject getActivityDO(long activityId) {
        return ACTIVITY_REPOSITORY.queryOne("dimesionentry,reviewdimension,selectstatus", activityId);
    }

    /**
     * 返回 activityId
     */
    private long getActivityId(String extParam) {
        if (HRStringUtils.isEmpty(extParam)) {
            // With no extParams the id is 0. A missing activityId key also gives 0 through
            // getLongValue, so later queries match no real activity.
            return 0;
        }
        final JSONObject jsonObject = JSONObject.parseObject(extParam);
        return jsonObject.getLongValue("activityId");
    }

    /**
     * 批量获取 考核对象
     */
    private DynamicObject[] getReviewObjectByNumber(String extParam, List<String> numberList) {
        // All three conditions must hold: the object is in one of the given groups, its number is
        // one of the imported numbers, and it belongs to the activity.
        QFilter groupQF = new QFilter("reviewgroup", "in", getGroupId(extParam));
        QFilter numberQF = new QFilter("number", "in", numberList);
        return REVIEW_OBJ_REPOSITORY.query(SELECT_PROP, new QFilter[]{groupQF, numberQF, getCommonQFilterNoStatus(extParam)});
    }

    /**
     * 获取考核对象的 考核组 id
     */
    private List<Long> getGroupId(String extParam) {
        if (HRStringUtils.isEmpty(extParam)) {
            // An empty extParams gives no group ids, so the group filter in
            // getReviewObjectByNumber is an "in" over an empty list.
            return Collections.emptyList();
        }

        JSONObject jsonObject = JSONObject.parseObject(extParam);
        return jsonObject.getJSONArray("groupId").toJavaList(Long.class);
    }

    /**
     * 获取扩展服务参数
     */
    private Map<String, Object> getExtendServiceData() {
        // Dimension value checking is on unless an extension service is present and returns false
        // from isEnableDimValueValidator.
        Map<String, Object> extendArgs = new HashMap<>(16);
        // 默认启用维度值校验
        extendArgs.put("isEnableDimValueValidator", true);

        HRPluginProxy<IDimensionOriginalValueExtendService> pluginProxy = HRPlugInProxyFactory.create(null, IDimensionOriginalValueExtendService.class,
                "kd.sdk.tdc.oatr.reviewobject.IDimensionOriginalValueExtendService", null);
        pluginProxy.callReplaceIfPresent(plugin -> {
            if (plugin != null) {
                // 由扩展决定是否启用 维度值 校验
                boolean enableValidator = plugin.isEnableDimValueValidator();
                extendArgs.put("isEnableDimValueValidator", enableValidator);
            }
            return null;
        });
        return extendArgs;
    }
}
