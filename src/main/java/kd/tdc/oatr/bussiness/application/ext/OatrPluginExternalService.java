package kd.tdc.oatr.bussiness.application.ext;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

import kd.bos.orm.query.QFilter;

/**
 * 供二次开发扩展的插件服务
 */
public class OatrPluginExternalService {
    /**
     * 查询人才档案前的扩展过滤条件：场景 importValidate（导入校验）、importBeforeOp（导入保存前）、
     * addReviewObj（添加盘点对象），扩展可向 filters 追加条件；标准产品不追加
     */
    public void setQueryTalentFileFilter(String scene, long activityId, List<QFilter> filters) {
    }

    /**
     * 添加盘点对象的扩展校验：扩展可按人才档案id向 errInfoMap 追加错误信息；标准产品不追加
     */
    public void addReviewObjExternalValidate(DynamicObject[] talentFiles, Map<Long, String> talentFilePkNumbers,
            DynamicObject reviewActivity, Map<Long, List<String>> errInfoMap) {
    }
}
