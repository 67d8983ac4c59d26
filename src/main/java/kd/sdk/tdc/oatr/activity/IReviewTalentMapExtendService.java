/*
 * Declares the extension point that supplies default values for a newly created talent map. An
 * implementation returns a flat map whose keys are the propKey strings of InfoKey. The GRID_BLOCK
 * entry holds a list of per-block maps, which are keyed in turn by the BLOCK_* propKeys. SCOPE
 * limits which page the defaults apply to.
 */
package kd.sdk.tdc.oatr.activity;

import java.util.Map;

/**
 * 人才地图扩展：为新建的人才地图提供默认值（由客户实现）
 */
public interface IReviewTalentMapExtendService {

    /**
     * 新建地图的默认值，键为 {@link InfoKey#getPropKey()}；返回null或空表示没有默认值
     */
    Map<String, Object> setTalentMapDefaultValue();

    /**
     * 默认值的键
     */
    enum InfoKey {
        /** 宫格模板id（数字或数字文本） */
        GRID_TEMPLATE_ID("gridTemplateId"),
        /** 引用策略编号 */
        REFER_STRATEGY("referStrategy"),
        /** X轴取值类型 */
        X_AXIS_TYPE("xAxisType"),
        /** X轴刻度划分值（List&lt;String&gt;或String[]） */
        X_AXIS_DIV_VALUE("xAxisDivValue"),
        /** Y轴取值类型 */
        Y_AXIS_TYPE("yAxisType"),
        /** Y轴刻度划分值（List&lt;String&gt;或String[]） */
        Y_AXIS_DIV_VALUE("yAxisDivValue"),
        /** 格子默认值（List&lt;Map&lt;String,Object&gt;&gt;，键为BLOCK_*） */
        GRID_BLOCK("gridBlock"),
        /** 格子系统编号 */
        BLOCK_SYS_NUMBER("blockSysNumber"),
        /** 格子自定义编号 */
        BLOCK_NUMBER("blockNumber"),
        /** 格子背景色 */
        BLOCK_COLOR("blockColor"),
        /** 格子建议分布比例 */
        BLOCK_PERCENT("blockPercent"),
        /** 格子名称 */
        BLOCK_NAME_TEXT("blockNameText"),
        /** 格子名称颜色 */
        BLOCK_NAME_COLOR("blockNameColor"),
        /** 格子描述 */
        BLOCK_DESC_TEXT("blockDescText"),
        /** 格子描述颜色 */
        BLOCK_DESC_COLOR("blockDescColor"),
        /** 适用页面："all"（缺省）、"tpl"模板、"act"活动 */
        SCOPE("scope");

        /**
         * This string is the actual map key; the enum constant names never appear in the returned
         * map.
         */
        private final String propKey;

        InfoKey(String propKey) {
            this.propKey = propKey;
        }

        public String getPropKey() {
            return propKey;
        }
    }
}
