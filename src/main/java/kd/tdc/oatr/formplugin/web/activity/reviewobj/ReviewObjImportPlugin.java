/*
 * Imports review objects into one review activity, with the activity id and a collaborator flag
 * read from the import's ext-params JSON in every hook. Reference lookups for the review group
 * field are narrowed to that activity, and for a collaborator to the current user's groups, while
 * six preset templates are hidden from the template picker. A custom validator gathers
 * activity-wide context once per batch into a shared BO, then runs license checks and four row
 * checks on each row and writes failures to the import log. Before the save operation runs, the
 * activity id, the rows and the matching talent file ids are packed into an operate option, and
 * submission is routed to the "importobjsave" operation.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.application.ext.OatrPluginExternalService;
import kd.tdc.oatr.bussiness.application.ext.PermissionExternalService;
import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewGroupService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.queryservice.TalentFileQueryService;
import kd.tdc.oatr.common.bo.ValidateResult;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;
import kd.tdc.oatr.formplugin.web.common.ImportIgnoreValidateHandler;
import kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 点评对象导入插件
 */
public class ReviewObjImportPlugin implements HRImportPlugin, ReviewActivityDetailCommon, Serializable {
    /**
     * Besides querying existing review objects, its entity name is the key under which each import
     * row's JSON is read and the key for the operate options and submit operation.
     */
    private static final HRBaseServiceHelper REVIEW_OBJ_REPOSITORY =
            new HRBaseServiceHelper("oatr_reviewobject");

    private static final String SELECT_PROP = String.join(",", "reviewactivity",
            "reviewgroup", "reviewstatus",
            "person");

    /**
     * Talent file entity, queried with scope filters during validation and again with the imported
     * numbers before the save operation.
     */
    private static final HRBaseServiceHelper TDCS_TALENTFILE_HELPER =
            new HRBaseServiceHelper("tdcs_talentfile");

    /**
     * Review group entity, read by getReviewGroup for the number and name of every group in the
     * activity.
     */
    private final static HRBaseServiceHelper REVIEWTOOLHELPER =
            new HRBaseServiceHelper("oatr_reviewgroup");

    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(ReviewObjImportPlugin.class);

    /**
     * Used only by searchTalentFileByNumbers to fetch talent files by the imported numbers,
     * without the scope filters.
     */
    private final TalentFileQueryService talentFileQueryService =
            ServiceFactory.getService(TalentFileQueryService.class);

    /**
     * Turns the activity's admin org entries into a list of admin org ids for the validator's
     * scope filter.
     */
    private static final ReviewActivityApplicationService reviewActivityAppService =
            ServiceFactory.getService(ReviewActivityApplicationService.class);

    private static final HRBaseServiceHelper REVIEWACTIVITY_HELPER =
        new HRBaseServiceHelper("oatr_reviewactivity");

    /**
     * Supplies the orgs the current user may act on for the review object entity.
     */
    private final static PermissionExternalService permissionExternalService =
        ServiceFactory.getService(PermissionExternalService.class);

    /**
     * Extension point that is handed the talent file filter list, with a scene key, before each
     * talent file query.
     */
    private final static OatrPluginExternalService pluginExternalService =
        ServiceFactory.getService(OatrPluginExternalService.class);

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        // The default handling runs first, and only then is the review group filter narrowed.
        HRImportPlugin.super.beforeQueryRefBd(args);
        // Yields 0 when the ext params are empty or carry no activityId.
        long activityId = getActivityId(args.getExtParams());
        // 协作人过滤
        boolean isCollaborator = getIsCollaborator(args.getExtParams());
        // Stays empty unless the collaborator flag is set, and is read only on the collaborator
        // path.
        List<Long> userReviewGroupIds = new ArrayList<>(0);
        if (isCollaborator) {
            // 复核组
            final long currUserId = RequestContext.get().getCurrUserId();
            // The review groups the current user is linked to within this activity.
            DynamicObject[] userReviewGroups = ServiceFactory.getService(ReviewGroupService.class)
                .getReviewGroupByBosUser(activityId, currUserId);
            userReviewGroupIds = this.getUserReviewGroupIds(userReviewGroups);
        }

        // 复核组
        if (HRStringUtils.equals("reviewgroup", args.getFieldId())) {

            QFilter[] filters = args.getFilters();
            // With an empty filter array nothing is added, so the lookup is not limited to the
            // activity.
            if (filters.length > 0) {
                QFilter filter = filters[0];
                // An existing first filter is extended with and, so its conditions are kept; a
                // null slot is replaced by a new filter written back into the array so the
                // framework uses it.
                if (null != filter) {
                    filter.and(new QFilter("reviewactivity.id",
                        "=", activityId));
                } else {
                    filter = new QFilter("reviewactivity.id",
                        "=", activityId);
                    filters[0] = filter;
                }

                // 协作人过滤
                if (isCollaborator) {
                    // A collaborator linked to groups 11 and 12 sees only groups whose id is in
                    // (11, 12) within the activity.
                    filter.and(new QFilter("id", "in", userReviewGroupIds));
                }
            }
        }
    }

    /**
     * 获取当前操作者管理的复核组
     */
    private List<Long> getUserReviewGroupIds(DynamicObject[] userReviewGroups) {
        // One id per group, in the order the service returned them.
        List<Long> userReviewGroupIds = new ArrayList<>(0);
        for (DynamicObject userReviewGroup : userReviewGroups) {
            userReviewGroupIds.add(userReviewGroup.getLong("id"));
        }
        return userReviewGroupIds;
    }

    @Override
    public void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
        HRImportPlugin.super.beforeShowTemplateSelectList(args);
        // Six template numbers are excluded; the list grows past its initial capacity of 5.
        List<String> templateNumbers = new ArrayList<>(5);
        templateNumbers.add("evalinfo_new_preset");
        templateNumbers.add("dimresult_new_preset");
        templateNumbers.add("evalinfo_update_preset");
        templateNumbers.add("dimresult_update_preset");
        templateNumbers.add("evalinfo_updateandnew_preset");
        templateNumbers.add("dimresult_updateandnew_preset");
        // The picker lists only templates whose number is outside this set: the evalinfo and
        // dimresult presets for new, update and update-and-new.
        QFilter filter = new QFilter("number", "not in", templateNumbers);
        // Replaces whatever filter list the default handling set, using a mutable list.
        args.setqFilterList(new ArrayList<>(Collections.singletonList(filter)));
    }

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        HRImportPlugin.super.beforeInitValidator(args);
        // The anonymous handler fills the custom validator slot; the data-rule permission slot is
        // set after it.
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new AbstractValidateHandler() {

            @Override
            public ValidatorOrderEnum setValidatorRole() {
                return ValidatorOrderEnum.DEFAULT;
            }

            @Override
            public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
                // One BO is shared by every row of the batch: the other-params are set once here,
                // and the row type and row JSON are reset before each check.
                ReviewImportFun.ReviewImportFunBO reviewImportFunBO = new ReviewImportFun.ReviewImportFunBO();

                long activityId = getActivityId(args.getExtParams());
                // 查询点评活动下的数据
                Pair<Boolean, DynamicObject[]> persons = ServiceFactory.getService(ReviewActivityApplicationService.class)
                        .listActivityTalentFilesByPersonScope(activityId);
                List<String> talentFileIds = Lists.newArrayListWithExpectedSize(10);
                // A null value leaves the id list empty; the list only feeds the log line, while
                // the whole pair goes to the checks.
                if (persons.getValue() != null) {
                    talentFileIds = Arrays.stream(persons.getValue()).map(person -> person.getPkValue().toString())
                            .collect(Collectors.toList());
                }
                log.info("ReviewObjImportPlugin validate person talentFileIds:{}", talentFileIds);
                reviewImportFunBO.addOthParam("talentFileRange", persons);

                // Every review group of the activity, by number and name, for the group check.
                reviewImportFunBO.addOthParam("reviewGroup", getReviewGroup(args.getExtParams()));
                reviewImportFunBO.addOthParam("activityEnd", ServiceFactory.getService(ReviewActivityQueryService.class)
                        .getReviewActivityEnd(activityId));
                // Existing review objects in the activity that already have a review group (group
                // id not 0), passed to the checks as reviewObjs.
                QFilter activityIdQF = new QFilter("reviewactivity.id", "=", activityId);
                QFilter groupQF = new QFilter("reviewgroup.id", "!=", 0L);
                DynamicObject[] reviewObjs =
                    REVIEW_OBJ_REPOSITORY.query("number,person", new QFilter[] {activityIdQF, groupQF});
                reviewImportFunBO.addOthParam("reviewObjs", reviewObjs);

                // These three filters keep talent files whose datastatus, iscurrentversion and
                // isprimary are "1".
                QFilter dataStatusQFilter = new QFilter("datastatus", "=", "1");
                QFilter isCurFilter = new QFilter("iscurrentversion", "=", "1");
                QFilter isPrimary = new QFilter("isprimary", "=", "1");
                QFilter idQF = new QFilter("id", "=", activityId);
                // Reads the activity's admin org entries (version id and include-sub flag), from
                // which the service derives the admin org ids.
                DynamicObject act = REVIEWACTIVITY_HELPER.queryOne("adminorgentry.adminorgvid,"
                    + "adminorgentry.includesub", new QFilter[] {idQF});
                    List<Long> adminorgIds=
                        reviewActivityAppService.getActivityAdminorgIds(act);
                QFilter adminOrgFilter = null;
                // An empty admin org list adds no affiliate admin org restriction to the talent
                // file query.
                if(HRCollUtil.isNotEmpty(adminorgIds)){
                    adminOrgFilter = new QFilter("affiliateadminorg","in",adminorgIds);
                }
                // Permitted orgs for the review object entity under the given permission item.
                HasPermOrgResult permOrgResult = permissionExternalService.getAllPermOrgs("oatr_reviewobject"
                    ,"47150e89000000ac");
                QFilter orgFilter = null;
                List<Long> hasPermOrgs = new ArrayList<>(10);
                // With permission on all orgs there is no org filter, and "orgscope" is serialized
                // as an empty list, which the validator reads as no org restriction.
                if(!permOrgResult.hasAllOrgPerm()){
                    hasPermOrgs = permOrgResult.getHasPermOrgs();
                    orgFilter = new QFilter("org","in",hasPermOrgs);
                }
                // Both scopes are passed as JSON strings, so the checks see the same lists the
                // talent file query used.
                reviewImportFunBO.addOthParam("adminorgscope", SerializationUtils.toJsonString(adminorgIds));
                reviewImportFunBO.addOthParam("orgscope", SerializationUtils.toJsonString(hasPermOrgs));
                List<String> personNumber = new ArrayList<>(16);
                // Rows with an empty number add nothing; duplicate numbers are kept.
                for (ImportBillData impData : billDataList) {
                    JSONObject impRowData = impData.getData().getJSONObject(REVIEW_OBJ_REPOSITORY.getEntityName());
                    String number = impRowData.getString("number");
                    if (!HRStringUtils.isEmpty(number)) {
                        personNumber.add(number);
                    }
                }
                QFilter personNumberQF = new QFilter("person.number", "in", personNumber);
                List<QFilter> talentFilterQFilters = new ArrayList<>(10);
                talentFilterQFilters.add(dataStatusQFilter);
                talentFilterQFilters.add(isCurFilter);
                talentFilterQFilters.add(isPrimary);
                talentFilterQFilters.add(personNumberQF);
                if(adminOrgFilter!=null){
                    talentFilterQFilters.add(adminOrgFilter);
                }
                if(orgFilter!=null){
                    talentFilterQFilters.add(orgFilter);
                }
                // The extension sees the full filter list, including the optional admin org and
                // org filters, before the query runs.
                pluginExternalService.setQueryTalentFileFilter("importValidate",
                    activityId, talentFilterQFilters);

                // Talent files matching status, imported number, admin org scope and org
                // permission, handed to the checks as talentFile.
                DynamicObject[] talentFileArr =
                    TDCS_TALENTFILE_HELPER.query(
                        "id,number,person.number,person.name,affiliateadminorg",
                        talentFilterQFilters.toArray(new QFilter[0]));
                reviewImportFunBO.addOthParam("talentFile", talentFileArr);
                // 获取人员档案
                DynamicObject[] talentDynamics = searchTalentFileByNumbers(billDataList);
                reviewImportFunBO.addOthParam("searchTalentFileByNumbers", talentDynamics);
                // 校验许可
                Map<String, String> certResultMap = certValidate(talentDynamics);

                // Each row is judged alone: a batch-wide license block, then the four checks, then
                // its person's license error.
                for (ImportBillData importBillData : billDataList) {
                    JSONObject fieldJson =
                        importBillData.getData().getJSONObject(REVIEW_OBJ_REPOSITORY.getEntityName());
                    String forbid;
                    // A FORBID message applies to the whole batch, so with three rows the same
                    // message is logged three times and no check runs; an empty message lets rows
                    // go on to the checks.
                    if (certResultMap != null && HRStringUtils.isNotEmpty(forbid = certResultMap.get("FORBID"))) {
                        ImportRowErrorLog importRowErrorLog;
                        importRowErrorLog = new ImportRowErrorLog(importBillData.getSheetName(),
                            importBillData.getStartIndex(), importBillData.getEndIndex(), forbid, importLog);
                        importLog.writeRowLog(importRowErrorLog);
                        continue;
                    }
                    boolean flag = true;
                    // Every check runs even after one fails, so a row can log several errors; flag
                    // records whether any failed.
                    for (ReviewImportFun reviewImportFun : getValidatorList()) {
                        reviewImportFunBO.setRowImportType(importBillData.getOpType());
                        reviewImportFunBO.setRowJson(fieldJson);

                        ValidateResult validateResult = reviewImportFun.execute(reviewImportFunBO);
                        if (!validateResult.getResult()) {
                            ImportRowErrorLog importRowErrorLog;
                            importRowErrorLog = new ImportRowErrorLog(importBillData.getSheetName(),
                                    importBillData.getStartIndex(), importBillData.getEndIndex(),
                                    validateResult.getErrorMsg(), importLog);
                            importLog.writeRowLog(importRowErrorLog);
                            flag = false;

                        }
                    }

                    // A per-person license error is logged only for rows that passed all checks,
                    // looked up by the row's imported number.
                    if (certResultMap != null && flag) {
                        String number = fieldJson.getString("number");
                        String errorMessage = certResultMap.get(number);
                        if (HRStringUtils.isNotEmpty(errorMessage)) {
                            ImportRowErrorLog importRowErrorLog =
                                    new ImportRowErrorLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                                            importBillData.getEndIndex(), errorMessage, importLog);
                            importLog.writeRowLog(importRowErrorLog);
                        }
                    }
                }
            }
        });

        // 忽略权限校验
        args.setValidator(ValidatorEnum.DATA_RULE_PERM_VALIDATOR, new ImportIgnoreValidateHandler());
    }

    /**
     * Returns null when there are no talent files or the license state is NORMAL, a map with key
     * "FORBID" when the batch is blocked, number-to-message entries for failed persons when the
     * state is FAIL, and an empty map for any other state.
     */
    private Map<String, String> certValidate(DynamicObject[] talentDynamics) {
        if (talentDynamics == null || talentDynamics.length == 0) {
            return null;
        }
        Map<String, String> result = Maps.newHashMap();

        List<Long> personIdList = Lists.newArrayList();
        Map<Long, String> personIdNumberMap = Maps.newHashMap();
        Arrays.stream(talentDynamics).forEach(dynamicObject -> {
            // Talent files with no person (id 0) are neither sent to the license check nor mapped.
            long personId = dynamicObject.getLong("person");
            if (0 == personId) {
                return;
            }
            String number = dynamicObject.getString("number");
            String name = dynamicObject.getString("name");
            personIdList.add(personId);
            // Number and name are packed as "number,name" so a failed person id can be turned back
            // into the row key and the display name.
            personIdNumberMap.put(personId, number + ',' + name);
        });

        Map<String, Object> certResultMap = TDCSCertCommonHelper.verifyCertByPersonId("32J2T2KEXE6T",
                "oatr_reviewobject", personIdList);
        Object state = certResultMap.get("STATE");
        if ("NORMAL".equals(state)) {
            return null;
        }

        if ("FORBID".equals(state)) {
            // DATA is round-tripped through JSON to get a plain map; a missing message becomes an
            // empty string.
            Map<String, Object> data =
                    (Map<String, Object>)SerializationUtils.fromJsonString(SerializationUtils.toJsonString(certResultMap.get("DATA")),
                            Map.class);
            String message = data.get("message") == null ? "" : data.get("message").toString();
            result.put("FORBID", message);
            return result;
        }

        if ("FAIL".equals(state)) {
            // Failed ids are the union of NEXISTID and EXCEPTID, either of which may be absent.
            List<Long> failPersonIdList = Lists.newArrayList();
            if (null != certResultMap.get("NEXISTID")) {
                List<Long> nExistPersonIdList = (List<Long>)SerializationUtils.fromJsonString(SerializationUtils.toJsonString(certResultMap.get("NEXISTID")),
                        ArrayList.class);
                failPersonIdList.addAll(nExistPersonIdList);
            }
            if (null != certResultMap.get("EXCEPTID")) {
                List<Long> exceptPersonIdList = (List<Long>)SerializationUtils.fromJsonString(SerializationUtils.toJsonString(certResultMap.get("EXCEPTID")),
                        ArrayList.class);
                failPersonIdList.addAll(exceptPersonIdList);
            }

            // Ids absent from the map are skipped; for person 101 mapped to "A,B", the entry is
            // keyed "A" and the message names B.
            failPersonIdList.forEach(failPersonId -> {
                String numberAndName = personIdNumberMap.get(failPersonId);
                if (HRStringUtils.isBlank(numberAndName)) {
                    return;
                }
                String[] split = numberAndName.split(",");
                String number = split[0];
                String name = split[1];
                String errorInfo = ResManager.loadKDString("{0}许可校验异常，无法执行该操作，请联系系统管理员确认许可信息。",
                    "ReviewObjectJoinList_7", "tdc-oatr-formplugin", name);
                result.put(number, errorInfo);
            });
        }

        return result;
    }

    /**
     * 通过工号批量查询人员档案
     */
    private DynamicObject[] searchTalentFileByNumbers(List<ImportBillData> impDatas) {
        // Same collection rule as in the validator: non-empty numbers only, duplicates kept.
        List<String> personNumber = new ArrayList<>(16);
        for (ImportBillData impData : impDatas) {
            JSONObject impRowData = impData.getData().getJSONObject(REVIEW_OBJ_REPOSITORY.getEntityName());
            String number = impRowData.getString("number");
            if (!HRStringUtils.isEmpty(number)) {
                personNumber.add(number);
            }
        }
        DynamicObject[] talentFileByNumbers = talentFileQueryService.listTalentFileByNumbers(personNumber);
        return talentFileByNumbers;
    }

    private long getActivityId(String extParam) {
        // Returns 0 for empty ext params; a missing activityId key also gives 0.
        if (HRStringUtils.isEmpty(extParam)) {
            return 0;
        }
        JSONObject jsonObject = JSONObject.parseObject(extParam);
        return jsonObject.getLongValue("activityId");
    }

    private boolean getIsCollaborator(String extParam) {
        boolean isCollaborator = false;
        if (HRStringUtils.isEmpty(extParam)) {
            return false;
        }
        JSONObject jsonObject = JSONObject.parseObject(extParam);
        // Only the value 1 sets the flag; a missing key or any other value leaves it false.
        long isCollaboratorValue = jsonObject.getLongValue("isCollaborator");
        if (isCollaboratorValue == 1) {
            isCollaborator = true;
        }
        return isCollaborator;
    }

    /**
     * 获取具体需要的校验列表
     */
    protected List<ReviewImportFun> getValidatorList() {
        // Checks run in this order for each row; as the method is protected, a subclass can change
        // the list.
        List<ReviewImportFun> validatorList = new LinkedList<>();
        // 点评对象必须在导入人员范围内
        validatorList.add(ReviewObjImportFun.personPermitRangeVerify());
        // 是否已存在校验
        validatorList.add(ReviewObjImportFun.existVerify());
        /* 点评组合法校验 */
        validatorList.add(ReviewObjImportFun.reviewGroupVerify());
        /* 点评活动状态校验 */
        validatorList.add(ReviewObjImportFun.actStatusVerify());
        return validatorList;
    }

    /**
     * 获取复核组（文本）的下拉范围
     */
    private DynamicObject[] getReviewGroup(String extParams) {
        // Groups are matched on the reviewactivity field against the id from ext params, 0 when
        // absent.
        long activityId = getActivityId(extParams);
        QFilter qFilter = new QFilter("reviewactivity", "=", activityId);
        return REVIEWTOOLHELPER.query("number,name", qFilter.toArray());
    }

    /**
     * 导入数据之前需要将导入的人员档案的数据全量查询出来
     */
    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        HRImportPlugin.super.beforeCallOperation(args);
        // A single option object carries every variable for the review object save.
        OperateOption option = OperateOption.create();

        long activityId = getActivityId(args.getExtParams());
        option.setVariableValue("activityId", String.valueOf(activityId));
        // 校验通过的数据
        option.setVariableValue("successData", SerializationUtils.toJsonString(args.getDynamicObjects()));

        // 通过导入的点评对象查询数据
        DynamicObject[] succDynamicObjects = (DynamicObject[]) args.getDynamicObjects();
        // One number per dynamic object, used to find the matching talent files.
        List<String> nums =
            Arrays.stream(succDynamicObjects).map(dyn -> dyn.getString("number")).collect(Collectors.toList());
        List<QFilter> qFilters = new ArrayList<>(10);
        QFilter dataStatusQFilter = new QFilter("datastatus", "=", "1");
        QFilter numQFilter = new QFilter("person.number", "in", nums);
        QFilter isCurFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter isPrimary =  new QFilter("isprimary", "=", "1");
        qFilters.add(dataStatusQFilter);
        qFilters.add(numQFilter);
        qFilters.add(isCurFilter);
        qFilters.add(isPrimary);
        // Unlike validation, no admin org or org permission filter is added here; only the
        // extension under scene "importBeforeOp" may add more.
        pluginExternalService.setQueryTalentFileFilter("importBeforeOp",
            activityId, qFilters);
        DynamicObject[] talentFileArr =
            TDCS_TALENTFILE_HELPER.query(
                "id,person.id,person.name,org.id,affiliateadminorg.id,job.id,adminorg.id,company.id,"
                    + "position.id,stdposition.id", qFilters.toArray(new QFilter[0]));

        // Although more fields are selected, only the talent file ids are passed on, as a JSON
        // list.
        List<Long> talentFileIds =
            Arrays.stream(talentFileArr).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        option.setVariableValue("talentFiles", SerializationUtils.toJsonString(talentFileIds));

        // Option and submit operation are both keyed by the review object entity name, so the save
        // runs "importobjsave" with these variables.
        args.setOperateOptions(ImmutableMap.of(REVIEW_OBJ_REPOSITORY.getEntityName(), option));
        args.setSubmitOPs(ImmutableMap.of(REVIEW_OBJ_REPOSITORY.getEntityName(), "importobjsave"));
    }
}
