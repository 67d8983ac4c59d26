/*
 * Runs inside the evaluation form embedded in the navigation page and reports back to it through
 * the parent view. Once bound, it hides the parent's loading mask. After a successful submit, it
 * asks the service for questions still to be submitted for the same activity and person. If none
 * remain, the form becomes view-only and every navigation row shows its "vectorap" marker;
 * otherwise the parent shows a continue-or-later prompt that SuperiorQuestionNavPagePlugin
 * answers. Each change to the parent is followed by sendFormAction on the parent view.
 */
package kd.tdc.oatr.formplugin.web.activity.eval;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.queryservice.ReviewSuperiorEvalQueryService;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 上级问卷评价单据插件
 */
public class SuperiorQuestionPlugin extends HRDynamicFormBasePlugin {

    ReviewSuperiorEvalQueryService service = ServiceFactory.getService(ReviewSuperiorEvalQueryService.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 页面数据已绑定，关闭父页面的加载提示
        getView().getParentView().hideLoading();
        getView().sendFormAction(getView().getParentView());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        Object source = afterDoOperationEventArgs.getSource();
        // Only a Submit operation is handled; any other operation leaves the parent untouched.
        if (source instanceof Submit) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult.isSuccess()) {
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                Object activityIdObj = formShowParameter.getCustomParam("activityId");
                Object personIdObj = formShowParameter.getCustomParam("personId");
                // Both values are parsed as longs from the custom params that showClickRowPage
                // forwards from the navigation page.
                long activityId = Long.parseLong(String.valueOf(activityIdObj));
                long userId = Long.parseLong(String.valueOf(personIdObj));
                DynamicObject[] waitSubmitQuestions = service.listToBeSubmittedQuestionByActivityAndUser(activityId,userId);
                //提交完后，检测有没有待提交的问卷
                if (ArrayUtils.isEmpty(waitSubmitQuestions)) {
                    getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                    getView().cacheFormShowParameter();
                    IFormView parentView = getView().getParentView();
                    CardEntry entryGrid = parentView.getControl("entryentity");
                    // Every row gets the marker, not only the submitted one, because the service
                    // reports nothing left to submit.
                    for(int i=0;i<entryGrid.getEntryData().getDataEntitys().length;i++){
                        entryGrid.setChildVisible(Boolean.TRUE,i,new String[]{"vectorap"});
                    }
                    getView().sendFormAction(getView().getParentView());
                } else {
                    showCloseConfirm(getView().getParentView());
                    getView().sendFormAction(getView().getParentView());
                }
            }
        }
    }

    /**
     * Offers "handle now" and "handle later" buttons. The listener names the navigation plugin
     * class, so that plugin's confirmCallBack either closes the page on No or moves to the next
     * "A" question.
     */
    private void showCloseConfirm(IFormView view) {
        Map<Integer, String> confirmBtnMap = new HashMap<>(4);
        confirmBtnMap.put(6, ResManager.loadKDString("去处理", "SuperiorQuestionNavPagePlugin_1", "tdc-oatr-formplugin"));
        confirmBtnMap.put(7, ResManager.loadKDString("稍后处理", "SuperiorQuestionNavPagePlugin_2", "tdc-oatr-formplugin"));
        view.showConfirm(ResManager.loadKDString("评价提交成功。\r\n检测到你还有其他人员评价待办，是否立即处理？", "SuperiorQuestionNavPagePlugin_3", "tdc-oatr-formplugin"),
                "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("superiorEval", SuperiorQuestionNavPagePlugin.class.getName()), confirmBtnMap);
    }
}
