/*
 * Gates a list operation on the status of the selected rows. Before the operation, each selected
 * row passes if its status field holds one of the allowed codes, and each other row gets a
 * message. If every row passes, the operation runs normally. If none pass, it is cancelled with an
 * error. If only some pass, it is cancelled and a modal confirm form opens with the passing ids;
 * the form's close callback reloads those ids and runs the operation on rows that still qualify.
 * Subclasses only fix the entity, the status field, and the allowed codes.
 */
package kd.tdc.oatr.bussiness.batchconfirm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 列表批量操作确认：按状态校验所选数据，部分不满足时弹出确认框，确认后只对满足的数据执行操作
 */
public abstract class AbstractBatchConfirmFormService {
    /**
     * 批量确认弹框，返回确认执行的数据id
     */
    public static final String BATCH_CONFIRM_FORM = "oatr_batchconfirm";

    /**
     * The entity number is used both to load rows and to run the operation on them.
     */
    private final String entityNumber;
    private final String statusField;
    /**
     * The allowed codes are compared by exact string equality with the status field value.
     */
    private final List<String> allowedStatus;

    protected AbstractBatchConfirmFormService(String entityNumber, String statusField, String... allowedStatus) {
        this.entityNumber = entityNumber;
        this.statusField = statusField;
        this.allowedStatus = Arrays.asList(allowedStatus);
    }

    /**
     * 操作前校验：只处理操作标识为 opKey 的操作
     */
    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs args, String opKey, AbstractFormPlugin plugin) {
        FormOperate operate = (FormOperate) args.getSource();
        // Operations with other keys pass through unchanged.
        if (!opKey.equals(operate.getOperateKey())) {
            return;
        }
        IListView view = (IListView) plugin.getView();
        // The selected primary keys are loaded as full objects, because each row needs its status,
        // id and name.
        List<DynamicObject> rows = loadRows(Arrays.asList(view.getSelectedRows().getPrimaryKeyValues()));
        // The message name comes from the operation's opName variable, falling back to the
        // operation's localized name. The same text is passed on to the confirm form.
        String opName = operate.getOption().getVariableValue("opName", operate.getOperateName().getLocaleValue());
        List<Long> passIds = new ArrayList<>();
        List<String> failMessages = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (allowedStatus.contains(row.getString(statusField))) {
                passIds.add(row.getLong("id"));
            } else {
                failMessages.add(String.format(ResManager.loadKDString("%1$s：当前状态不允许%2$s。",
                        "AbstractBatchConfirmFormService_0", "tdc-oatr-business"), row.getString("name"), opName));
            }
        }
        // With nothing selected, or every row allowed, there are no messages and the operation
        // goes ahead.
        if (failMessages.isEmpty()) {
            return;
        }
        // Any failing row cancels the original operation. The passing rows can then run only
        // through the confirm path.
        args.setCancel(true);
        if (passIds.isEmpty()) {
            // Messages are joined with CRLF, one per failing row.
            view.showErrorNotification(String.join("\r\n", failMessages));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BATCH_CONFIRM_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("opName", opName);
        parameter.setCustomParam("passIds", passIds);
        parameter.setCustomParam("failMessages", failMessages);
        // The callback's action id is the operation key, which lets the plugin route the close
        // back to doOperationClosedCallBack with that same key.
        parameter.setCloseCallBack(new CloseCallBack(plugin, opKey));
        view.showForm(parameter);
    }

    /**
     * 操作成功后刷新列表
     */
    public void refreshAfterDoOperation(AfterDoOperationEventArgs args, AbstractFormPlugin plugin) {
        // The list refreshes only when a result exists and reports success.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            ((IListView) plugin.getView()).refresh();
        }
    }

    /**
     * 确认后对弹框返回的数据执行操作并刷新列表
     */
    @SuppressWarnings("unchecked")
    public void doOperationClosedCallBack(Object returnData, String opKey, AbstractFormPlugin plugin) {
        // The return data is expected to be the list of ids the confirm form sends back.
        List<Object> confirmIds = (List<Object>) returnData;
        IFormView view = plugin.getView();
        // The rows are reloaded and their status is checked again, because it may have changed
        // while the form was open. Rows that no longer qualify are dropped before the operation
        // runs.
        DynamicObject[] rows = loadRows(confirmIds).stream()
                .filter(row -> allowedStatus.contains(row.getString(statusField))).toArray(DynamicObject[]::new);
        // The operation runs through the service helper with a fresh option, not through the list
        // view.
        OperationResult result = OperationServiceHelper.executeOperate(opKey, entityNumber, rows, OperateOption.create());
        if (result.isSuccess()) {
            view.showSuccessNotification(ResManager.loadKDString("操作成功。", "AbstractBatchConfirmFormService_1",
                    "tdc-oatr-business"));
        } else {
            view.showOperationResult(result);
        }
        ((IListView) view).refresh();
    }

    private List<DynamicObject> loadRows(List<Object> ids) {
        // The string round trip accepts ids that are Long or String. A non-numeric id throws
        // NumberFormatException.
        List<Long> pks = ids.stream().map(id -> Long.valueOf(String.valueOf(id))).collect(Collectors.toList());
        // Rows come back in query order, not selection order, and ids that no longer exist simply
        // yield no row.
        return Arrays.asList(new HRBaseServiceHelper(entityNumber)
                .loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", pks)}));
    }
}
