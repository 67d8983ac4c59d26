/*
 * Validates one imported review row at a time. Each static factory returns a lambda that reads a
 * ReviewImportFunBO, matches the row to the activity's review objects by number and localized name
 * (through getName), and turns its verdict into a ValidateResult through genResult. Extra inputs
 * travel in the bundle's othParam map under fixed keys ("permVerify", "isCollaborator",
 * "collaborator_group", "dyFieldInfo", "reviewDimension", "activity", "dimValidateInfo",
 * "activityEnd"). A caller must fill the keys a validator reads before calling execute. Validators
 * that gather several problems join their messages with single spaces, and a passing result always
 * carries a null message.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.common.bo.DimValidateResultInfo;
import kd.tdc.oatr.common.bo.ReviewImportFieldInfo;
import kd.tdc.oatr.common.bo.ValidateResult;
import kd.tdc.oatr.common.constants.enums.MapAxisValueTypeEnum;
import kd.tdc.oatr.common.constants.enums.MapValidateResultCode;
import kd.tdc.oatr.common.utils.PropUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 导入校验接口类
 */
@FunctionalInterface
public interface ReviewImportFun {

	/**
	 * Fields of an interface are implicitly public static final, so this single logger is shared
	 * by every lambda the factories return.
	 */
	Log LOG = LogFactory.getLog(ReviewImportFun.class);

	/**
	 * The single abstract method. Each factory below supplies its own body, so validators can be
	 * kept in a list and run in turn against the same bundle.
	 */
	ValidateResult execute(ReviewImportFunBO bo);

	/**
	 *
	 * 判断人员是否存在
	 *
	 * @return 校验结果
	 */
	static ReviewImportFun personVerify() {
		// Only the first review object with the row's number is examined. If that object's name
		// differs, the row fails even when a later object with the same number would match.
		return bo -> {
			JSONObject jsonObject = bo.rowJson;
			String number = jsonObject.getString("number");
			String name = getName(jsonObject);
			Optional<DynamicObject> filterOp = Arrays.stream(bo.dynamicObjects)
					.filter(dy -> HRStringUtils.equals(number, dy.getString("number")))
					.findFirst();

			boolean result = false;
			if (filterOp.isPresent()) {
				result = HRStringUtils.equals(name, filterOp.get().getString("name"));
				if (result) {
					// 档案状态为E时视为不存在
					result = !HRStringUtils.equals(filterOp.get().getString("reviewstatus"), "E");
				}
			}
			return genResult(result, ResManager.loadKDString("人才档案不存在；", "ReviewImportFun_0", "tdc-oatr-formplugin", new Object[]{}));
		};
	}

	/**
	 * The row's "name" value is itself a JSON object keyed by locale text, such as "zh_CN". The
	 * result is null when that object is missing or empty, or when it has no entry for the current
	 * locale.
	 */
	static String getName(JSONObject jsonObject) {
		JSONObject nameJsonObj = jsonObject.getJSONObject("name");
		String name = null;
		if (!CollectionUtils.isEmpty(nameJsonObj)) {
			name = nameJsonObj.getString(Lang.get().getLocale().toString());
		}
		return name;
	}

	/**
	 *
	 * 验证人员范围是否正确
	 *
	 * @return 校验结果
	 */
	static ReviewImportFun personRangeVerify() {
		return bo -> {
			// An absent permission array is treated as no permission at all, and the row fails at
			// once.
			Object permVerifyObj = bo.othParam.get("permVerify");
			if (Objects.isNull(permVerifyObj)) {
				return genResult(false, ResManager.loadKDString("当前活动下无人才档案数据权限；", "ReviewImportFun_1", "tdc-oatr-formplugin", new Object[]{}));
			}
			DynamicObject[] dynamicObjects = (DynamicObject[]) permVerifyObj;
			// "isCollaborator" is unboxed directly, so it must be present whenever "permVerify"
			// is.
			if ((Boolean) bo.othParam.get("isCollaborator")) {
				// 是协作人，过滤出他所在分组的数据权限
				String collaborator_group = (String) bo.othParam.get("collaborator_group");
				// "collaborator_group" is JSON array text of group ids, for example "[101,102]".
				// Only review objects whose review-group id is in that list stay in the permission
				// set.
				List<Long> collaboratorGroupIdList = JSONObject.parseArray(collaborator_group, Long.class);
				dynamicObjects = Arrays.stream(dynamicObjects)
						.filter(dy -> collaboratorGroupIdList.contains(dy.getLong(PropUtils.getIdDot("reviewgroup"))))
						.toArray(DynamicObject[]::new);
			}

			String number = bo.rowJson.getString("number");
			String name = getName(bo.rowJson);
			// The row passes when any remaining permitted object matches both its number and its
			// name.
			boolean result = Arrays.stream(dynamicObjects).anyMatch(tFile ->
					HRStringUtils.equals(number, tFile.getString("number")) &&
							HRStringUtils.equals(name, tFile.getString("name"))
			);
			LOG.info("importDyCol.personRangeVerify, personNumber:{},personName:{},result:{}",
					number, name, result);
			return genResult(result, ResManager.loadKDString("当前活动下无人才档案数据权限；", "ReviewImportFun_1", "tdc-oatr-formplugin", new Object[]{}));
		};
	}

	/**
	 *
	 * 获取历史评估值，判断存在性
	 *
	 * @return 校验结果
	 */
	static ReviewImportFun evalValueExistVerify() {
		return bo -> {
			String rowImportType = bo.rowImportType;
			JSONObject rowJson = bo.rowJson;
			List<String> errorMsg = new ArrayList<>(10);
			// Each field info carries a dimension id and an evaluation item number in its key map.
			// The row holds one nested object per dimension id, with values keyed by item number.
			List<ReviewImportFieldInfo> fieldInfoList = (List<ReviewImportFieldInfo>) bo.othParam.get("dyFieldInfo");

			// 长度校验
			List<String> overLenEvalNameList = new ArrayList<>(10);
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("oatr_reviewobject");
			TextProp entityProperty = (TextProp) dataEntityType.getAllFields().get("dimensionvalue");
			// The length limit comes from the metadata of the dimensionvalue text field, so it
			// follows any change to that field's declared maximum.
			int MAX_LEN = entityProperty.getMaxLenth();

			for (ReviewImportFieldInfo fieldInfo : fieldInfoList) {
				String dimId = (String) fieldInfo.getKeyMap().get("dimId");
				String evaluationItemNum = (String) fieldInfo.getKeyMap().get("evaluationItemNum");

				// Every review object matching the row is checked. If two objects match, one field
				// can add the same message twice.
				for (DynamicObject dynamicObject : bo.dynamicObjects) {
					String number = dynamicObject.getString("number");
					if (!HRStringUtils.equals(number, rowJson.getString("number")) ||
							!HRStringUtils.equals(dynamicObject.getString("name"), getName(rowJson))) {
						continue;
					}
					// Missing dimension objects and empty values are skipped, so blank cells are
					// never checked for existence.
					JSONObject dimJson = rowJson.getJSONObject(dimId);
					if (CollectionUtils.isEmpty(dimJson)) {
						continue;
					}
					String evalValue = dimJson.getString(evaluationItemNum);
					if (HRStringUtils.isEmpty(evalValue)) {
						continue;
					}
					// 总长度判断
					if (evalValue.length() > MAX_LEN) {
						// An overlong value is only collected here, and all such names are
						// reported in one message after the loops. The value still goes through
						// the existence check below.
						overLenEvalNameList.add(fieldInfo.getName());
					}
					DynamicObjectCollection evalEntryEntity = dynamicObject.getDynamicObjectCollection("entryentity_dimeval");
					// A history entry counts only when both its dimension id and its evaluation
					// item number match this field.
					Optional<DynamicObject> entryRowOp = evalEntryEntity.stream()
							// dimId:维度
							.filter(evalInfo -> HRStringUtils.equals(dimId, evalInfo.getString(PropUtils.getIdDot("evaldim")))
									&& HRStringUtils.equals(evaluationItemNum, evalInfo.getString(PropUtils.getNumberDot("dimevalitem"))))
							.findFirst();


					// An import type of "new" fails when history already exists, and "update"
					// fails when there is none. Any other type adds no existence message.
					if (HRStringUtils.equals(rowImportType, "new") && entryRowOp.isPresent()) {
						// 非更新，存在历史评估值，表示数据已存在
						errorMsg.add(String.format(ResManager.loadKDString("%s数据已存在；", "ReviewImportFun_2", "tdc-oatr-formplugin", new Object[]{}), fieldInfo.getName()));
					}
					if (HRStringUtils.equals(rowImportType, "update") && !entryRowOp.isPresent()) {
						// 更新，不存在历史评估值，表示不能更新
						errorMsg.add(String.format(ResManager.loadKDString("%s不存在需更新的结果数据；", "ReviewImportFun_3", "tdc-oatr-formplugin", new Object[]{}), fieldInfo.getName()));
					}
				}
			}
			if (!overLenEvalNameList.isEmpty()) {
				// 总长度超出
				errorMsg.add(String.format(ResManager.loadKDString("%1$s长度不能超过%2$s个字符；", "ReviewImportFun_10", "tdc-oatr-formplugin", new Object[]{}),
						StringUtils.join(overLenEvalNameList, "，"), MAX_LEN));
			}
			// For example, two errors "A数据已存在；" and "B数据已存在；" become one message with a space
			// between them. An empty list passes.
			return genResult(CollectionUtils.isEmpty(errorMsg), Joiner.on(' ').skipNulls().join(errorMsg));
		};
	}

	/**
	 * Only the first review object matching the row is checked. When no object matches, the row
	 * passes with no message.
	 */
	static ReviewImportFun evaluationItemExistVerify() {
		return bo -> {
			/*
			 * 校验Excel中填写的评估项是否仍关联在评估维度中，未关联时报错：“人才未关联评估项：<评估项名称>；”
			 */
			JSONObject rowJson = bo.rowJson;
			DynamicObject[] dynamicObjects = bo.dynamicObjects;

			List<ReviewImportFieldInfo> fieldInfoList = (List<ReviewImportFieldInfo>) bo.othParam.get("dyFieldInfo");
			DynamicObject reviewDimension = (DynamicObject) bo.othParam.get("reviewDimension");

			List<String> errorMsgList = new ArrayList<>(10);
			Arrays.stream(dynamicObjects).filter(reviewObj -> HRStringUtils.equals(reviewObj.getString("number"), rowJson.getString("number"))
					&& HRStringUtils.equals(reviewObj.getString("name"), getName(rowJson))).findFirst().ifPresent(
					reviewObj -> {
						// An empty field list means the downloaded template no longer matches the
						// activity's items. One message is added and the per-field check is
						// skipped.
						if (CollectionUtils.isEmpty(fieldInfoList)) {
							errorMsgList.add(ResManager.loadKDString("活动评估项变更，请重新下载模板；", "ReviewImportFun_7", "tdc-oatr-formplugin", new Object[]{}));
							return;
						}
						for (ReviewImportFieldInfo reviewImportFieldInfo : fieldInfoList) {

							String dimId = (String) reviewImportFieldInfo.getKeyMap().get("dimId");
							String evaluationItemNum = (String) reviewImportFieldInfo.getKeyMap().get("evaluationItemNum");

							JSONObject excelDataRowJson = rowJson.getJSONObject(dimId);
							if (CollectionUtils.isEmpty(excelDataRowJson)) {
								continue;
							}
							String evalItemJson = excelDataRowJson.getString(evaluationItemNum);
							if (HRStringUtils.isNotEmpty(evalItemJson)) {
								// The dimension row is found by the dimension id. When the
								// dimension itself is gone, the message names the item, the same
								// as when only the item link is missing.
								DynamicObjectCollection dimEntry = reviewDimension.getDynamicObjectCollection("dimesionentry");
								Optional<DynamicObject> dimensionOp = dimEntry.stream()
										.filter(dimEntryRow -> HRStringUtils.equals(dimId, dimEntryRow.getString(PropUtils.getIdDot("reviewdimension"))))
										.findFirst();
								if (!dimensionOp.isPresent()) {
									errorMsgList.add(String.format(ResManager.loadKDString("人才未关联评估项：%s；", "ReviewImportFun_6", "tdc-oatr-formplugin", new Object[]{}),
											reviewImportFieldInfo.getName()));
									continue;
								}

								dimensionOp.ifPresent(dimEntryRow -> {
									// The item must still appear, by number, in that dimension's
									// multi-value "dimevaluation" list.
									Optional<DynamicObject> evaluationItemOp = dimEntryRow.getDynamicObjectCollection("dimevaluation").stream().filter(evalItemMul -> HRStringUtils.equals(evalItemMul.getString(PropUtils.getNumberDot("fbasedataid")), evaluationItemNum))
											.findFirst();
									if (!evaluationItemOp.isPresent()) {
										errorMsgList.add(String.format(ResManager.loadKDString("人才未关联评估项：%s；", "ReviewImportFun_6", "tdc-oatr-formplugin", new Object[]{}),
												reviewImportFieldInfo.getName()));
									}
								});
							}
						}
					}
			);

			return genResult(CollectionUtils.isEmpty(errorMsgList), Joiner.on(' ').skipNulls().join(errorMsgList));
		};
	}

	/**
	 *
	 * 检查活动状态是否为进行中状态、待启动状态
	 *
	 * @return 校验结果
	 */
	static ReviewImportFun activityStatusVerify() {
		return (ReviewImportFunBO bo) -> {
			// A precomputed "activityEnd" flag avoids a service call. Without it, the activity id
			// is read from the first review object, so the array must not be empty.
			Object activityEndObj = bo.othParam.get("activityEnd");
			boolean activityIsEnd;
			if (Objects.nonNull(activityEndObj)) {
				activityIsEnd = (boolean) activityEndObj;
			} else {
				long reviewActivityId = bo.dynamicObjects[0].getLong(PropUtils.getIdDot("reviewactivity"));
				ReviewActivityQueryService service =
						(ReviewActivityQueryService) ServiceFactory.getService(ReviewActivityQueryService.class);
				activityIsEnd = service.getReviewActivityEnd(reviewActivityId);
			}
			// The row passes only while the activity has not ended.
			return genResult(!activityIsEnd, ResManager.loadKDString("盘点活动状态为“进行中”、“待启动”，才能维护数据；", "ReviewImportFun_4", "tdc-oatr-formplugin", new Object[]{}));
		};
	}

	/**
	 *
	 * 判断申请的值是否存在，判断是否超精度 判断是否在区间
	 *
	 * @return 校验结果
	 */
	static ReviewImportFun dimValueVerify() {
		return bo -> {
			JSONObject rowJson = bo.rowJson;
			String number = rowJson.getString("number");
			String name = getName(rowJson);

			// 维度数据
			DynamicObject activityDO = (DynamicObject) bo.othParam.get("activity");
			// Dimensions are keyed by dimension number. If two entries share a number, the first
			// one is kept.
			Map<String, DynamicObject> dimensionMap = activityDO.getDynamicObjectCollection("dimesionentry").stream()
					.collect(Collectors.toMap(dim -> dim.getString(PropUtils.getNumberDot("reviewdimension")),
							dim -> dim.getDynamicObject("reviewdimension"), (V1, V2) -> V1));
			DynamicObject[] reviewObjectDOArr = bo.dynamicObjects;
			String rowImportType = bo.rowImportType;
			List<String> errorMsgList = new ArrayList<>(10);

			// This map is keyed by "number_name" of a person. Its inner map is turned into
			// per-dimension validation results below.
			Map<String, Map<Long, Map<String, Object>>> dimValidateInfo = (Map<String, Map<Long, Map<String, Object>>>) bo.othParam.get("dimValidateInfo");

			// 长度校验
			List<String> overLenEvalNameList = new ArrayList<>(10);
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("oatr_reviewobject");
			TextProp entityProperty = (TextProp) dataEntityType.getAllFields().get("dimensionvalue");
			int MAX_LEN = entityProperty.getMaxLenth();

			// Each matching review object is checked against every activity dimension. A return
			// inside the inner lambda only moves on to the next dimension.
			Arrays.stream(reviewObjectDOArr)
					.filter(dy -> HRStringUtils.equals(dy.getString("number"), number)
							&& HRStringUtils.equals(dy.getString("name"), name))
					.forEach(reviewObject -> dimensionMap.forEach((dimNum, dim) -> {

						// A dimension value sits at the top level of the row under the dimension
						// number, unlike evaluation item values, which are nested.
						String dimValue = rowJson.getString(dimNum);
						if (HRStringUtils.isEmpty(dimValue)) {
							return;
						}
						// 总长度判断
						if (dimValue.length() > MAX_LEN) {
							overLenEvalNameList.add(dim.getString("name"));
						}

						// 判断是否重复
						if (HRStringUtils.equals(rowImportType, "new") &&
								reviewObject.getDynamicObjectCollection("entryentity_dimension").stream()
										.anyMatch(dy -> dy.getLong(PropUtils.getIdDot("dimension")) == dim.getLong("id"))) {
							// 表示该结果记录，已包含相同的维度数据
							errorMsgList.add(String.format(ResManager.loadKDString("%s数据已存在；", "ReviewImportFun_5", "tdc-oatr-formplugin", new Object[]{}), dim.getString("name")));
						}
						// The "new" check above compares dimension ids, while this "update" check
						// compares dimension numbers.
						if (HRStringUtils.equals(rowImportType, "update") &&
								reviewObject.getDynamicObjectCollection("entryentity_dimension").stream()
										.noneMatch(dy -> Objects.equals(dy.getString(PropUtils.getNumberDot("dimension")), dim.getString("number")))) {
							errorMsgList.add(String.format(ResManager.loadKDString("%s不存在需更新的结果数据；", "ReviewImportFun_3", "tdc-oatr-formplugin", new Object[]{}), dim.getString("name")));
						}

						// When no validation info was supplied, neither precision nor range is
						// checked for any dimension.
						if (!CollectionUtils.isEmpty(dimValidateInfo)) {
							// For example, number "P001" and name "Tom" look up the key
							// "P001_Tom".
							String mapKey = String.join("_", number, name);
							Map<Long, Map<String, Object>> rowData = dimValidateInfo.get(mapKey);
							if (CollectionUtils.isEmpty(rowData)) {
								return;
							}
							List<DimValidateResultInfo> dimValidateResultInfoList = DimValidateResultInfo.convertByValidateResult(rowData);
							List<DimValidateResultInfo> curDimInfoList = dimValidateResultInfoList.stream().filter(dimInfo -> HRStringUtils.equals(dimInfo.getDimId(), dim.getString("id"))).collect(Collectors.toList());
							// This dimension has no validation info for the person.
							if (CollectionUtils.isEmpty(curDimInfoList)) {
								// 当前维度无校验信息时，只校验精度
								if (!verifyPrecision(dimValue)) {
									errorMsgList.add(String.format(ResManager.loadKDString("数值超出小数点后四位；", "ReviewImportFun_9", "tdc-oatr-formplugin", new Object[]{}), dim.getString("name")));
								}
								return;
							}
							// Only the precision message is given when every result for this
							// dimension is a score over-scale failure, or every result is a
							// percent over-scale failure. In that case the range message is not
							// added.
							if (curDimInfoList.stream().allMatch(dimInfo -> dimInfo.getValueType() == MapAxisValueTypeEnum.SCORE && !dimInfo.isSuccess() && dimInfo.getValidateResultCode() == MapValidateResultCode.OVER_SCALE)
									|| curDimInfoList.stream().allMatch(dimInfo -> dimInfo.getValueType() == MapAxisValueTypeEnum.PERCENT && !dimInfo.isSuccess() && dimInfo.getValidateResultCode() == MapValidateResultCode.OVER_SCALE)) {
								errorMsgList.add(String.format(ResManager.loadKDString("数值超出小数点后四位；", "ReviewImportFun_9", "tdc-oatr-formplugin", new Object[]{}), dim.getString("name")));
								return;
							}

							// Otherwise the value is out of range unless at least one result for
							// this dimension succeeded.
							if (dimValidateResultInfoList.stream().noneMatch(dimInfo ->
									HRStringUtils.equals(dimInfo.getDimId(), dim.getString("id"))
											&& dimInfo.isSuccess()
							)) {
								errorMsgList.add(String.format(ResManager.loadKDString("%s值不在宫格地图定义范围内；", "ReviewImportFun_8", "tdc-oatr-formplugin", new Object[]{}), dim.getString("name")));
							}
						}
					}));
			if (!overLenEvalNameList.isEmpty()) {
				// 总长度超出
				errorMsgList.add(String.format(ResManager.loadKDString("%1$s长度不能超过%2$s个字符；", "ReviewImportFun_10", "tdc-oatr-formplugin", new Object[]{}),
						StringUtils.join(overLenEvalNameList, "，"), MAX_LEN));
			}
			return genResult(CollectionUtils.isEmpty(errorMsgList), Joiner.on(' ').skipNulls().join(errorMsgList));
		};
	}

	/**
	 * For example, "12.345%" is stripped to "12.345", whose scale of 3 exceeds 2, so it fails.
	 * "1.2345" has scale 4 and passes.
	 */
	static boolean verifyPrecision(String value) {
		// 默认校验精度为4，若结尾为百分号，则为2
		boolean isPercent = false;
		if (value.endsWith("%")) {
			isPercent = true;
			value = value.substring(0, value.lastIndexOf("%"));
		}

		int maxScale = isPercent ? 2 : 4;
		try {
			BigDecimal bigDecimal = new BigDecimal(value);
			return bigDecimal.scale() <= maxScale;
		} catch (NumberFormatException numberFormatException) {
			// Text that is not a number passes this check, so precision never rejects non-numeric
			// input.
			return true;
		}
	}

	/**
	 *
	 * 生成结果
	 *
	 * @param result 校验是否通过
	 * @param errorMsg 错误信息，校验通过时忽略
	 * @return 校验结果
	 */
	static ValidateResult genResult(boolean result, String errorMsg) {
		// A passing result drops any message the caller built, so callers can always pass the
		// failure text.
		if (result) {
			errorMsg = null;
		}
		return new ValidateResult(result, errorMsg);
	}

	/**
	 * A passing result with no message.
	 */
	static ValidateResult genSuccResult() {
		return genResult(true, null);
	}

	/**
	 *
	 * 工具类入参
	 *
	 */
	public class ReviewImportFunBO {

		/**
		 * json对象，key为字段编码，与动态实体同步
		 */
		JSONObject rowJson;

		/**
		 * 活动下的人才档案
		 */
		DynamicObject[] dynamicObjects;

		/**
		 * 行导入类型
		 */
		String rowImportType;

		/**
		 * 其他必要参数
		 */
		Map<String, Object> othParam = new HashMap<>(8);

		/**
		 * A class declared inside an interface is implicitly static, so it can be built without a
		 * validator instance. The lambdas read its package-private fields directly.
		 */
		public ReviewImportFunBO(JSONObject rowJson, DynamicObject[] dynamicObjects, String rowImportType) {
			this.rowJson = rowJson;
			this.dynamicObjects = dynamicObjects;
			this.rowImportType = rowImportType;
		}

		/**
		 * A key added again replaces the earlier value.
		 */
		public void addOthParam(String key, Object value) {
			othParam.put(key, value);
		}

		/**
		 * This constructor leaves the row, objects and import type null. The setters must fill
		 * them before any validator runs.
		 */
		public ReviewImportFunBO() {
		}

		public void setRowJson(JSONObject rowJson) {
			this.rowJson = rowJson;
		}

		public void setDynamicObjects(DynamicObject[] dynamicObjects) {
			this.dynamicObjects = dynamicObjects;
		}

		public void setRowImportType(String rowImportType) {
			this.rowImportType = rowImportType;
		}
	}
}
