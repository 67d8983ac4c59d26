package kd.tdc.oatr.bussiness.application.ext;

import java.util.List;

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
}
