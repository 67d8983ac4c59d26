/*
 * Runs as a scheduled task: reads a Base64-serialized review activity from the task parameters and
 * asks ReviewActivityApplicationService to refresh that activity's review objects from its
 * configuration.
 */
package kd.tdc.oatr.bussiness.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;

/**
 * 按盘点活动的人员范围生成盘点对象（保存盘点活动后实时调度）
 */
public class GenReviewObjectTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        // The parameter under reviewActivity must be the Base64 string of a serialized
        // DynamicObject; only its id is used afterwards.
        DynamicObject activity = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) map.get("reviewActivity"));
        ServiceFactory.getService(ReviewActivityApplicationService.class)
                .refreshReviewObjectByActivityConfig(activity.getLong("id"));
    }
}
