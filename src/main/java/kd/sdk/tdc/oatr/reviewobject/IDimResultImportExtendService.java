package kd.sdk.tdc.oatr.reviewobject;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * 维度结果导入扩展服务（客户扩展点）
 */
public interface IDimResultImportExtendService {
    /**
     * 是否对本次导入的行做转换
     */
    boolean isUseDimResultImportConvertor(JSONObject extParams);

    /**
     * 转换导入的行，直接修改集合中的行对象
     */
    void dimResultImportConvertor(JSONObject extParams, List<JSONObject> rows);
}
