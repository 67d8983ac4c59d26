package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 盘点数据导入插件-开始导入
 */
public class ReviewImportStartPlugin extends HRDynamicFormBasePlugin {

    private static final Log LOG = LogFactory.getLog(ReviewImportStartPlugin.class);

    /**
     * 打开导入界面-新增数据后事件
     * @param eventObject 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // The parent's custom parameters are copied into extparam as JSON, so later import steps
        // can read the activity, group and collaborator flag from this form's own data.
        super.afterCreateNewData(eventObject);
        // 创建数据时将传入的参数json值写入到页面的扩展参数中
        IFormView parentView = this.getView().getParentView();
        // When there is no parent view, extparam is left unset.
        if(Objects.nonNull(parentView)) {
            FormShowParameter showParameter = parentView.getFormShowParameter();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("activityId",showParameter.getCustomParam("activityId"));
            jsonObject.put("groupId",showParameter.getCustomParam("groupId"));
            // The parent passes the flag as collaboration_flag, and it is stored under
            // isCollaborator.
            jsonObject.put("isCollaborator",showParameter.getCustomParam("collaboration_flag"));
            this.getModel().setValue("extparam",JSONObject.toJSONString(jsonObject));

            LOG.info("ReviewImportStartPlugin.extparam:{}",JSONObject.toJSONString(jsonObject));
        }
    }

    /**
     * 打开导入界面-窗口关闭事件
     * @param event 事件对象
     */
    @Override
    public void beforeClosed(BeforeClosedEvent event){
        // The parent's record list is refreshed on every close, whether or not an import ran, and
        // sendFormAction then delivers that refresh to the parent view. As in afterCreateNewData,
        // nothing is done when there is no parent view.
        super.beforeClosed(event);
        IFormView parentView = this.getView().getParentView();
        if(Objects.nonNull(parentView)) {
            // 刷新导入记录列表
            parentView.invokeOperation("refresh");
            // 给导入记录列表发送一个视图事件
            this.getView().sendFormAction(parentView);
        }
    }
}
