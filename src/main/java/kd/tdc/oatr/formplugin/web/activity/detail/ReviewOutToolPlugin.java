/*
 * Dialog form that enters one external tool and hands it back to the parent view. A primary key is
 * generated as soon as a new record is created. Clicking btnsave is blocked when the collaborator
 * manager-item permission no longer holds. After a successful save, the tool's type, name,
 * description and id go back to the parent and the dialog closes. Closing never prompts about
 * unsaved changes.
 */
package kd.tdc.oatr.formplugin.web.activity.detail;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 新增外部工具的插件
 */
public class ReviewOutToolPlugin extends HRDynamicFormBasePlugin implements ReviewActivityDetailCommon {
    private static final Log LOG = LogFactory.getLog(ReviewOutToolPlugin.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners("btnsave");
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        // 设置id主键 支持单据体回车
        IDataModel model = this.getModel();
        // The id is generated from this view's entity before any save, so the record already has
        // its key when the save runs and when its values are returned to the parent.
        model.setValue("id", ORM.create().genLongId(this.getView().getEntityId()));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);
        // The unsaved-changes prompt is turned off, so closing or cancelling the dialog discards
        // edits silently.
        beforeClosedEvent.setCheckDataChange(false);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt){
        super.beforeClick(evt);
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        if (HRStringUtils.equals(key,"btnsave")) {
            // The check only fails on collaborator pages; on other pages the save always goes
            // ahead.
            boolean checkPermByManagerItem = this.checkPermByManagerItem(this.getView());
            if (!checkPermByManagerItem) {
                this.getView().showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                        "ReviewActivityDetailCommon_0", "tdc-oatr-formplugin"),
                        MessageBoxOptions.OK);
                // Cancelling the click stops the save operation from starting after the permission
                // message.
                evt.setCancel(true);
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only a successful save returns data; a failed save keeps the dialog open so the user can
        // correct it.
        if (HRStringUtils.equals(operateKey,"save") && operationResult.isSuccess()) {
            Map<String,Object> outerToolInfo = Maps.newHashMapWithExpectedSize(8);
            outerToolInfo.put("type",this.getModel().getValue("type"));
            outerToolInfo.put("name",this.getModel().getValue("name"));
            outerToolInfo.put("description",this.getModel().getValue("description"));
            outerToolInfo.put("id", this.getModel().getValue("id"));
            // The parent receives the four values as a map, including the id generated at
            // creation.
            this.getView().returnDataToParent(outerToolInfo);
            this.getView().close();
        }

    }

}
