/*
 * Handles the import of evaluation results for review objects. It adds one free-text column per
 * dimension and evaluation item of the activity to the review object header, and exempts those
 * columns from the template checks. Each imported row is validated through a chain of
 * ReviewImportFun checks, and an SDK extension may convert the row data. Entity loading is
 * narrowed to the activity's groups, and the import context is handed to the "importevalsave"
 * operation. Every callback reads the activity id, group ids and collaborator flag from its JSON
 * extParams string. The dimension column list is rebuilt from the database through
 * getDimEvalFieldInfoList in each callback that needs it, so the header, the template check, the
 * validation and the save all share the same dimId.itemNumber keys.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.alibaba.fastjson.JSONArray;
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
import kd.sdk.tdc.oatr.reviewobject.IEvalImportExtendService;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.common.bo.ReviewImportFieldInfo;
import kd.tdc.oatr.common.bo.ValidateResult;
import kd.tdc.oatr.common.utils.PropUtils;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;
import kd.tdc.oatr.formplugin.web.common.ImportIgnoreValidateHandler;

/**
 * @Description 评价结果评价项导入
 **/
@SuppressWarnings("all")
public class ReviewObjImportEvaluationPlugin implements HRImportPlugin, ReviewActivityDetailCommon, Serializable {
	/**
	 * Its entity name is the key for the header format, the ignore map, each row's JSON object,
	 * the operate options and the submit operation.
	 */
	private static final HRBaseServiceHelper REVIEW_OBJ_REPOSITORY = new HRBaseServiceHelper("oatr_reviewobject");
	/**
	 * These are the properties loaded for the review objects matched during validation; the
	 * validators read them through the shared BO.
	 */
	private static final String SELECT_PROP = String.join(",", "evaltool", "evaluationitem", "evalvalue",
			"reviewactivity", "reviewgroup", "reviewstatus", "evaldim", "dimevalitem", "dimevalvalue");
	private static final Log LOG = LogFactory.getLog(ReviewObjImportEvaluationPlugin.class);
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
		HRImportPlugin.super.beforeCreateHeaderColumn(args);
		LOG.info("Eval_Item -> beforeCreateHeaderColumn start");
		// Only the header format of the review object entity gets the dynamic columns; if the
		// template has no such format, the header is left unchanged.
		Optional<ExportHeaderWriterFormat> formatOptional = args.getHeaderWriterFormats().stream()
				.filter(format -> HRStringUtils.equals(format.getEnityName(), REVIEW_OBJ_REPOSITORY.getEntityName()))
				.findFirst();
		if (!formatOptional.isPresent()) {
			return;
		}
		LOG.info("Eval_Item -> beforeCreateHeaderColumn have entity");

		//增加动态列
		ExportHeaderWriterFormat exportHeaderWriterFormat = formatOptional.get();
		// For example, dimension id 1001 with an item numbered "E01" adds the field key
		// "1001.E01", shown under the display name dimName-itemName.
		List<ReviewImportFieldInfo> dimEvalfieldKeyList = getDimEvalFieldInfoList(args.getExtParams());
		for (ReviewImportFieldInfo fieldInfo : dimEvalfieldKeyList) {
			exportHeaderWriterFormat.getFields().add(fieldInfo.getKey());
			Map<String, Object> dimProp = new HashMap<>(8);
			dimProp.put("DisplayName", fieldInfo.getName());
			// The column is plain varchar with no property type, so the cell is taken as text
			// instead of being bound to a base data field.
			dimProp.put("InputType", "varchar");
			dimProp.put("PropType", null);
			dimProp.put("InputDesc",
					ResManager.loadKDString("文本", "ReviewObjImportDimResultPlugin_1", "tdc-oatr-formplugin"));

			exportHeaderWriterFormat.getProperties().put(
					fieldInfo.getKey(),
					dimProp
			);

		}

	}

	/**
	 * Loads the activity whose id is in extParams, with its dimension entry rows, each row's
	 * scheme and its multi-select evaluation items.
	 */
	private DynamicObject getReviewDimensionActivity(String extParams) {
		long activityId = getActivityId(extParams);
		QFilter qFilter = new QFilter("id", "=", activityId);
		HRBaseServiceHelper activityHelper = new HRBaseServiceHelper("oatr_reviewactivity");
		return activityHelper.queryOne("dimesionentry,dimesionentry.reviewdimension,dimesionentry.evaluationscheme,dimesionentry.dimevaluation",
				qFilter.toArray());

	}

	/**
	 * Subclasses can override this to list extra fields that afterTemplateValidate strips before
	 * checking the template; here the list is empty.
	 */
	protected List<String> ignoreField() {
		return Collections.emptyList();
	}

	@Override
	public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
		// The ignore map is keyed by entity name and lists the dynamic column keys, so template
		// validation does not reject columns that the entity itself does not define.
		HRImportPlugin.super.beforeTemplateValidate(args);
		//增加评价维度的忽略校验
		args.setIgnoreValidateMap(ImmutableMap.of(
				REVIEW_OBJ_REPOSITORY.getEntityName(),
				getDimEvalFieldInfoList(
						args.getExtParams()).stream().map(ReviewImportFieldInfo::getKey).collect(Collectors.toList())
				));

	}

	/**
	 * Produces one entry per pair of dimension row and evaluation item, in entry order. If the
	 * same dimension and item appear twice, the key is duplicated.
	 */
	private List<ReviewImportFieldInfo> getDimEvalFieldInfoList(String extParams) {
		DynamicObject reviewDimDO = getReviewDimensionActivity(extParams);
		DynamicObjectCollection dimEntry = reviewDimDO.getDynamicObjectCollection("dimesionentry");
		List<ReviewImportFieldInfo> fieldInfoList = new ArrayList<>(10);

		for (DynamicObject dimEntryRow : dimEntry) {
			//评价维度ID
			String dimId = String.valueOf(dimEntryRow.getLong("reviewdimension.id"));
			String dimName = dimEntryRow.getString("reviewdimension.name");

			DynamicObjectCollection dimEvaluation = dimEntryRow.getDynamicObjectCollection("dimevaluation");
			for (DynamicObject mulEvaluationItem : dimEvaluation) {
				//评价项
				DynamicObject evaluationItem = mulEvaluationItem.getDynamicObject("fbasedataid");
				if (evaluationItem == null) {
					continue;
				}

				ReviewImportFieldInfo fieldInfo = new ReviewImportFieldInfo();
				// The key's parts are also kept in keyMap, so consumers can read the dimension id
				// and item number without splitting on ".".
				fieldInfo.setKey(String.join(".", dimId, evaluationItem.getString("number")));
				fieldInfo.setKeyMap(ImmutableMap.of(
						"dimId", dimId,
						"evaluationItemNum", evaluationItem.getString("number")
				));

				fieldInfo.setName(String.join("-", dimName, evaluationItem.getString("name")));
				fieldInfo.setNameMap(ImmutableMap.of(
						"dimName", dimName,
						"evaluationItemName", evaluationItem.getString("name")
				));

				fieldInfoList.add(fieldInfo);

			}
		}

		return fieldInfoList;
	}

	@Override
	public void afterTemplateValidate(AfterTemplateValidateEventArgs args) {
		HRImportPlugin.super.afterTemplateValidate(args);
		// The removals below change this collection in place.
		Collection<String> fieldList = args.getEntityFields().get("oatr_reviewobject");
		//对不可导入字段校验
		fieldList.removeAll(ignoreField());

		//去除 name.XXX 和 number 字段
		fieldList.removeIf(field ->
				(HRStringUtils.isNotEmpty(field) && field.startsWith("name."))
						|| HRStringUtils.equals(field, "number"));

		// 增加对维度评价的忽略
		fieldList.removeAll(getDimEvalFieldInfoList(args.getExtParams())
				.stream()
				.map(ReviewImportFieldInfo::getKey)
				.collect(Collectors.toList()));

		// Whatever remains is a column other than number, name.*, the dynamic columns or
		// ignoreField entries, so the template is rejected as the wrong one.
		if (!fieldList.isEmpty()) {
			args.setErrorMsg(ResManager.loadKDString("导入的模板有误，请选择正确的模板。",
					"ReviewObjImportDimResultPlugin_0", "tdc-oatr-formplugin"));
		}
	}


	@Override
	public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
		HRImportPlugin.super.beforeInitValidator(args);
		// This local class captures args, so that validate can read extParams and the import type
		// from the enclosing event.
		@SuppressWarnings("rawtypes")
		class EvaluationAbstractValidateHandler extends AbstractValidateHandler {
			@Override
			public ValidatorOrderEnum setValidatorRole() {
				return ValidatorOrderEnum.DEFAULT;
			}

			@Override
			@SuppressWarnings("rawtypes")
			public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
				// The number of each row is collected so that all matching review objects load in
				// one query. That query is scoped to the activity and groups but not to status, so
				// rows in any status are found and the validators decide.
				List<String> numberList = billDataList.stream()
						.map(data -> data.getData().getJSONObject(REVIEW_OBJ_REPOSITORY.getEntityName()).getString("number")).collect(
								Collectors.toList());
				final DynamicObject[] reviewObjectDOArr = getReviewObjectByNumber(args.getExtParams(), numberList);
				ReviewImportFun.ReviewImportFunBO reviewImportFunBO = new ReviewImportFun.ReviewImportFunBO();
				// The collaborator path is taken only when the isCollaborator string in extParams
				// is exactly "1".
				boolean isCollaborator = HRStringUtils.equals("1", getCollaboratorParam(args.getExtParams()));
				// Permission data, the activity end state, the columns and the dimensions are
				// computed once per validate call. One BO is reused for every row and validator,
				// with the per-row values reset before each execute.
				reviewImportFunBO.addOthParam("permVerify", ServiceFactory.getService(
						ReviewActivityQueryService.class).getReviewObjectWithPerm(getActivityId(args.getExtParams())));
				reviewImportFunBO.addOthParam("activityEnd",
						ServiceFactory.getService(ReviewActivityQueryService.class).getReviewActivityEnd(getActivityId(args.getExtParams())));
				//增加对动态扩展列的校验
				reviewImportFunBO.addOthParam("dyFieldInfo", getDimEvalFieldInfoList(args.getExtParams()));
				reviewImportFunBO.addOthParam("reviewDimension", getReviewDimensionActivity(args.getExtParams()));
				reviewImportFunBO.addOthParam("isCollaborator", isCollaborator);
				if (isCollaborator) {
					// The collaborator's group ids are passed as a JSON string, and only in
					// collaborator mode.
					reviewImportFunBO.addOthParam("collaborator_group", JSONObject.toJSONString(getCollaboratorGroup(args.getExtParams())));
				}
				for (ImportBillData importBillData : billDataList) {
					JSONObject fieldJson = importBillData.getData().getJSONObject(REVIEW_OBJ_REPOSITORY.getEntityName());
					// Every validator runs on every row, with no early exit. Each failure writes
					// its own row log over the row's sheet range, so one row can collect several
					// errors.
					for (ReviewImportFun reviewImportFun : getValidatorList()) {
						reviewImportFunBO.setRowImportType(args.getContext().getImporttype());
						reviewImportFunBO.setDynamicObjects(reviewObjectDOArr);
						reviewImportFunBO.setRowJson(fieldJson);
						ValidateResult result = reviewImportFun.execute(reviewImportFunBO);
						if (!result.getResult()) {
							ImportRowErrorLog importRowErrorLog = new ImportRowErrorLog(
									importBillData.getSheetName(),
									importBillData.getStartIndex(),
									importBillData.getEndIndex(),
									result.getErrorMsg(),
									importLog
							);
							importLog.writeRowLog(importRowErrorLog);
						}
					}
				}
			}
		}
		// The custom validator is registered, and the data rule permission validator is replaced
		// by ImportIgnoreValidateHandler.
		args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new EvaluationAbstractValidateHandler());
		args.setValidator(ValidatorEnum.DATA_RULE_PERM_VALIDATOR, new ImportIgnoreValidateHandler());
	}

	@Override
	public void beforeValidate(BeforeValidateEventArgs args) {
		HRImportPlugin.super.beforeValidate(args);
		// With no rows, the extension is neither created nor called.
		if (args.getBillDatas().isEmpty()) {
			return;
		}
		String extParamsStr = args.getExtParams();
		JSONObject extParams = JSONObject.parseObject(extParamsStr);
		// 处理导入数据
		List<JSONObject> evalData = args.getBillDatas().stream()
				.map(importBillData -> importBillData.getData().getJSONObject("oatr_reviewobject"))
				.collect(Collectors.toList());
		// The proxy looks up an implementation of the SDK extension interface, and
		// callReplaceIfPresent runs the callback only when one is present.
		HRPluginProxy<IEvalImportExtendService> pluginProxy = HRPlugInProxyFactory.create(null, IEvalImportExtendService.class, "kd.sdk.tdc.oatr.reviewobject.IEvalImportExtendService", null);
		pluginProxy.callReplaceIfPresent(extPlugin -> {
			IEvalImportExtendService plugin = (IEvalImportExtendService) extPlugin;
			// The conversion runs only when the extension opts in for these extParams, and it
			// receives the review object JSON of each row.
			if (plugin != null && plugin.isUseEvalImportConvertor(extParams)) {
				plugin.evalImportConvertor(extParams, evalData);
			}
			return null;
		});

	}

	@Override
	public void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
		HRImportPlugin.super.beforeLoadEntity(args);
		// Every existing load filter is ANDed with the activity, group and status filter. Rows
		// that belong to other activities, to groups outside the selection, or that have status E
		// are therefore not matched for update.
		QFilter commonQFilter = getCommonQFilter(args.getExtParams());
		for (QFilter qFilter : args.getqFilters()) {
			qFilter.and(commonQFilter);
		}
	}

	@Override
	public void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
		HRImportPlugin.super.beforeShowTemplateSelectList(args);
		//不允许使用模板进行新增或者更新操作
		List<String> templateNumbers = new ArrayList<>(5);
		templateNumbers.add("reviewobject_new_preset");
		templateNumbers.add("dimresult_new_preset");
		templateNumbers.add("dimresult_update_preset");
		templateNumbers.add("dimresult_updateandnew_preset");
		// Preset templates with these numbers are hidden from the selection list.
		QFilter filter = new QFilter("number", "not in", templateNumbers);
		// This replaces any filters set earlier with this single filter.
		args.setqFilterList(new ArrayList<>(Collections.singletonList(filter)));
	}

	@Override
	public void beforeCallOperation(BeforeCallOperationEventArgs args) {
		HRImportPlugin.super.beforeCallOperation(args);
		// Options reach the importevalsave operation only as string variables, so lists and the
		// raw bill data are serialized to JSON first.
		OperateOption option = OperateOption.create();
		option.setVariableValue("billData", JSONObject.toJSONString(args.getImportBillDatas()));
		option.setVariableValue("activityId", String.valueOf(getActivityId(args.getExtParams())));
		option.setVariableValue("groupId", JSONObject.toJSONString(getGroupId(args.getExtParams())));
		option.setVariableValue("fieldInfo", JSONObject.toJSONString(getDimEvalFieldInfoList(args.getExtParams())));
		// This is the id of the queried activity row, which matches activityId when the activity
		// exists.
		option.setVariableValue("reviewDimension", getReviewDimensionActivity(args.getExtParams()).getString("id"));
		option.setVariableValue("isCollaborator", getCollaboratorParam(args.getExtParams()));
		option.setVariableValue("importtype", args.getContext().getImporttype());
		args.setOperateOptions(ImmutableMap.of(
				REVIEW_OBJ_REPOSITORY.getEntityName(), option
		));
		args.setSubmitOPs(ImmutableMap.of(
				REVIEW_OBJ_REPOSITORY.getEntityName(), "importevalsave"
		));
	}

	/**
	 * Returns "" for empty extParams; if the key is absent, the JSON lookup yields null, which
	 * never equals "1".
	 */
	private String getCollaboratorParam(String extParam) {
		if (HRStringUtils.isEmpty(extParam)) {
			return "";
		}
		JSONObject jsonObject = JSONObject.parseObject(extParam);
		return jsonObject.getString("isCollaborator");
	}

	/**
	 * Collects the groups of the activity that have at least one entry row naming the current user
	 * as collaborator with colstatus "1".
	 */
	private List<Long> getCollaboratorGroup(String extParam) {
		long activityId = getActivityId(extParam);
		long currUserId = RequestContext.get().getCurrUserId();
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("oatr_reviewgroup");
		QFilter qFilter = new QFilter("reviewactivity", "=", activityId);
		DynamicObject[] dynamicObjects = serviceHelper.query("entryentity,colstatus,collaborator", new QFilter[]{qFilter});
		return Arrays.stream(dynamicObjects).filter(dynamicObject -> {
			return dynamicObject.getDynamicObjectCollection("entryentity").stream()
					.anyMatch(dy -> {
						return HRStringUtils.equals(dy.getString("colstatus"), "1")
								&& dy.getLong(PropUtils.getIdDot("collaborator")) == currUserId;
					});
		}).map(dy -> dy.getLong("id")).collect(Collectors.toList());
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private DynamicObject[] getReviewObjectByNumber(String extParam, List<String> numberList) {
		//根据number批量获取对象
		QFilter numberQF = new QFilter("number", "in", numberList);
		// Unlike getCommonQFilter, this drops the status condition, so objects in status E still
		// match their numbers.
		return REVIEW_OBJ_REPOSITORY.query(
				SELECT_PROP,
				new QFilter[]{numberQF, getCommonQFilterNoStatus(extParam)});
	}

	/**
	 * Empty extParams gives 0, and getLongValue also gives 0 when the key is missing.
	 */
	private long getActivityId(String extParam) {
		if (HRStringUtils.isEmpty(extParam)) {
			return 0L;
		}

		JSONObject jsonObject = JSONObject.parseObject(extParam);
		return jsonObject.getLongValue("activityId");
	}

	/**
	 * The groupId JSON array is converted to Long values; empty extParams gives an empty list, and
	 * with it an "in" filter that has no values.
	 */
	private List<Long> getGroupId(String extParam) {
		if (HRStringUtils.isEmpty(extParam)) {
			return Collections.emptyList();
		}

		JSONObject jsonObject = JSONObject.parseObject(extParam);
		JSONArray groupIdArr = jsonObject.getJSONArray("groupId");
		return groupIdArr.toJavaList(Long.class);
	}

	/**
	 * Checks run in this order: person, person range, evaluation value, evaluation item, then
	 * activity status. A new list is built on each call, once per row in validate, and subclasses
	 * may override it.
	 */
	protected List<ReviewImportFun> getValidatorList() {
		List<ReviewImportFun> validatorList = new LinkedList<>();
		validatorList.add(ReviewImportFun.personVerify());
		validatorList.add(ReviewImportFun.personRangeVerify());
		validatorList.add(ReviewImportFun.evalValueExistVerify());
		validatorList.add(ReviewImportFun.evaluationItemExistVerify());
		validatorList.add(ReviewImportFun.activityStatusVerify());
		return validatorList;
	}

	/**
	 * This is the scope for loading entities: the activity, any status except E, and the selected
	 * groups.
	 */
	private QFilter getCommonQFilter(String extParam) {
		return new QFilter("reviewactivity", "=", getActivityId(extParam))
				.and(new QFilter("reviewstatus", "!=", "E"))
				.and(new QFilter("reviewgroup", "in", getGroupId(extParam)));
	}

	private QFilter getCommonQFilterNoStatus(String extParam) {
		return new QFilter("reviewactivity", "=", getActivityId(extParam))
				.and(new QFilter("reviewgroup", "in", getGroupId(extParam)));
	}
}
