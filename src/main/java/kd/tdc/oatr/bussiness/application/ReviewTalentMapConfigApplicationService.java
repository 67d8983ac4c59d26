/*
 * Reads a review activity's talent-map entries in two ways. One gives each entry's display name,
 * built from its two axis dimensions. The other checks imported dimension values against each
 * entry's axis config, which is stored as JSON. Validation builds the parsed map configs once per
 * call and then tests every non-blank cell against each axis that uses its dimension. Per axis it
 * picks percent or score rules and checks format, decimal places, and the range set by the axis
 * scale values.
 */
package kd.tdc.oatr.bussiness.application;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.common.bo.DimValidateResultInfo;
import kd.tdc.oatr.common.constants.enums.MapAxisValueTypeEnum;
import kd.tdc.oatr.common.constants.enums.MapValidateResultCode;

/**
 * 盘点活动人才地图配置
 */
public class ReviewTalentMapConfigApplicationService {
    /**
     * One helper bound to the review activity entity serves both public methods.
     */
    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");

    /**
     * 活动当前的宫格地图名称（横轴维度+纵轴维度），键为宫格地图分录id；活动不存在时为空
     */
    public Map<String, String> getTalentMapName(Long activityId) {
        // A LinkedHashMap keeps the map entries in their stored order. An unknown activity returns
        // this empty map.
        Map<String, String> talentMapName = new LinkedHashMap<>();
        DynamicObject activity = ACTIVITY_HELPER.queryOne(activityId);
        if (activity == null) {
            return talentMapName;
        }
        for (DynamicObject talentMap : activity.getDynamicObjectCollection("talentmapentry")) {
            String xAxisDimName = HRDyObjectPropUtil.getName(talentMap.getDynamicObject("xaxisdim"));
            String yAxisDimName = HRDyObjectPropUtil.getName(talentMap.getDynamicObject("yaxisdim"));
            // The key is the entry primary key as a string, and the value joins the two dimension
            // names with a plus sign: dimensions named Performance and Potential give
            // Performance+Potential.
            talentMapName.put(String.valueOf(talentMap.getPkValue()), MessageFormat.format("{0}+{1}", xAxisDimName, yAxisDimName));
        }
        return talentMapName;
    }

    /**
     * 按活动人才地图的坐标轴校验导入的维度值。
     * 入参：行标识（工号_姓名）→ (维度id → 单元格值)；
     * 结果：行标识 → (维度id → (坐标轴 → {valueType, success, code}))，只含用作坐标轴的维度
     */
    public Map<String, Map<Long, Map<String, Object>>> validateDimensionData(Map<String, Map<Long, Object>> param,
            long activityId) {
        Map<String, Map<Long, Map<String, Object>>> result = new HashMap<>(param.size());
        // Only the talent map entry property is loaded, which is all the validation reads.
        DynamicObject activity = ACTIVITY_HELPER.queryOne("talentmapentry", activityId);
        if (activity == null) {
            return result;
        }
        List<Pair<DynamicObject, JSONObject>> mapConfigs = new ArrayList<>();
        for (DynamicObject map : activity.getDynamicObjectCollection("talentmapentry")) {
            // An entry whose config text parses to null is skipped, so its axes never show up in
            // any result.
            JSONObject config = JSONObject.parseObject(map.getString("talentmapconfig_tag"));
            if (config != null) {
                mapConfigs.add(Pair.of(map, config));
            }
        }
        param.forEach((rowKey, dimValues) -> {
            Map<Long, Map<String, Object>> rowResult = new HashMap<>(dimValues.size());
            dimValues.forEach((dimId, cell) -> {
                // Cells are trimmed first, so a cell of only spaces counts as empty. Empty cells
                // get no entry at all, not a failed one.
                String value = cell == null ? null : cell.toString().trim();
                if (HRStringUtils.isEmpty(value)) {
                    return;
                }
                Map<String, Object> axisResults = new LinkedHashMap<>();
                for (Pair<DynamicObject, JSONObject> mapConfig : mapConfigs) {
                    DynamicObject map = mapConfig.getLeft();
                    JSONObject config = mapConfig.getRight();
                    // A dimension may be the x axis of one map and the y axis of another, or both
                    // axes of one map. Each match adds its own key, in the form entryId_x or
                    // entryId_y.
                    if (dimId == map.getLong("xaxisdim.id")) {
                        axisResults.put(map.getPkValue() + "_x", validateAxisValue(value, config.getJSONObject("xAxisInfo")));
                    }
                    if (dimId == map.getLong("yaxisdim.id")) {
                        axisResults.put(map.getPkValue() + "_y", validateAxisValue(value, config.getJSONObject("yAxisInfo")));
                    }
                }
                // Dimensions that are not an axis of any configured map are left out, and so are
                // rows where no dimension matched.
                if (!axisResults.isEmpty()) {
                    rowResult.put(dimId, axisResults);
                }
            });
            if (!rowResult.isEmpty()) {
                result.put(rowKey, rowResult);
            }
        });
        return result;
    }

    /**
     * 百分比轴的值须以%结尾且最多2位小数，分数轴的值最多4位小数；值须在刻度划分的最小值与最大值之间
     */
    private Map<String, Object> validateAxisValue(String value, JSONObject axisInfo) {
        // The axis counts as percent only when its valueType.type equals the percent enum value. A
        // missing axis info or type falls back to score.
        JSONObject valueTypeInfo = axisInfo == null ? null : axisInfo.getJSONObject("valueType");
        MapAxisValueTypeEnum valueType = valueTypeInfo != null
                && MapAxisValueTypeEnum.PERCENT.getValue().equals(valueTypeInfo.getString("type"))
                ? MapAxisValueTypeEnum.PERCENT : MapAxisValueTypeEnum.SCORE;
        Map<String, Object> axisResult = new HashMap<>(4);
        axisResult.put(DimValidateResultInfo.VALUE_TYPE, valueType.getValue());
        MapValidateResultCode code = MapValidateResultCode.SUCCESS;
        // Percent-ness of the input is decided only by a trailing %. A percent axis needs it and a
        // score axis forbids it. If the two disagree, number stays null and the result is
        // NOT_NUMBER: 80% on a score axis fails this way.
        boolean isPercent = value.endsWith("%");
        BigDecimal number = null;
        if (isPercent == (valueType == MapAxisValueTypeEnum.PERCENT)) {
            try {
                number = new BigDecimal(isPercent ? value.substring(0, value.length() - 1) : value);
            } catch (NumberFormatException e) {
                number = null;
            }
        }
        if (number == null) {
            code = MapValidateResultCode.NOT_NUMBER;
        } else if (number.scale() > (isPercent ? 2 : 4)) {
            code = MapValidateResultCode.OVER_SCALE;
        } else {
            // Range is checked only after format and scale pass. With no scale values, any
            // well-formed number succeeds.
            List<BigDecimal> scales = getScales(axisInfo);
            // The sorted scales make index 0 the minimum and the last index the maximum. With
            // scales 0% and 100%, the input 85% is compared as 85 against 0 and 100, so 120% gives
            // OUT_OF_RANGE.
            if (!scales.isEmpty() && (number.compareTo(scales.get(0)) < 0
                    || number.compareTo(scales.get(scales.size() - 1)) > 0)) {
                code = MapValidateResultCode.OUT_OF_RANGE;
            }
        }
        // success is true only for SUCCESS, and code holds the enum constant name.
        axisResult.put(DimValidateResultInfo.SUCCESS, code == MapValidateResultCode.SUCCESS);
        axisResult.put(DimValidateResultInfo.CODE, code.name());
        return axisResult;
    }

    /**
     * 坐标轴的刻度值，从小到大
     */
    private List<BigDecimal> getScales(JSONObject axisInfo) {
        List<BigDecimal> scales = new ArrayList<>(10);
        // Missing axis info, divideScale, or values all lead to an empty list.
        JSONObject divideScale = axisInfo == null ? null : axisInfo.getJSONObject("divideScale");
        JSONArray values = divideScale == null ? null : divideScale.getJSONArray("values");
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                String scale = values.getString(i);
                if (HRStringUtils.isNotEmpty(scale)) {
                    // Blank entries are skipped, and % is stripped so percent scales compare on
                    // the same footing as the stripped percent input.
                    scales.add(new BigDecimal(scale.replace("%", "").trim()));
                }
            }
        }
        // Sorting puts the smallest scale first, whatever order the config stores them in.
        scales.sort(BigDecimal::compareTo);
        return scales;
    }
}
