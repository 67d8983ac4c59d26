package kd.sdk.tdc.oatr.reviewobject;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * 评估项导入扩展服务（客户扩展点）
 */
public interface IEvalImportExtendService {
    /**
     * 是否对本次导入的行做转换
     */
    boolean isUseEvalImportConvertor(JSONObject extParams);

    /**
     * 转换导入的行，直接修改集合中的行对象
     */
    void evalImportConvertor(JSONObject extParams, List<JSONObject> rows);
}
