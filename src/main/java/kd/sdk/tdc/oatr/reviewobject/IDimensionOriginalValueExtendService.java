package kd.sdk.tdc.oatr.reviewobject;

import java.util.List;
import java.util.Map;

/**
 * 盘点对象维度原始值扩展服务（客户扩展点）
 */
public interface IDimensionOriginalValueExtendService {
    /**
     * 是否显示维度原始值列
     */
    boolean isShowOriginalColumn();

    /**
     * 是否启用维度值校验
     */
    boolean isEnableDimValueValidator();

    /**
     * 设置维度列名称，可直接修改集合中的Map：dimId（维度分录id）、transformColumnName、originalColumnName
     */
    void setColumnName(List<Map<String, String>> nameList);
}
