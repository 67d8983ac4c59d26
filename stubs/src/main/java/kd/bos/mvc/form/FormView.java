// Stand-in for the host platform: an open form: raises its plug-ins' events in the host's order and records what it would send to the browser.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.FormMeta;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();

    protected final FormShowParameter parameter;
    protected final FormMeta meta;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected final FormDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();

    private final List<String> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final Map<String, Boolean> visibles = new LinkedHashMap<>();
    private final Map<String, Boolean> enables = new LinkedHashMap<>();
    private final Map<String, String> texts = new LinkedHashMap<>();
    private final Map<String, Object> controlData = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private final List<String> invokedOperations = new ArrayList<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private final List<OperateOption> invokedOptions = new ArrayList<>();
    private final List<String> updatedViews = new ArrayList<>();
    private final List<Object[]> clientActions = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private boolean loading;

    protected FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        this.meta = FormMeta.get(parameter.getFormId());
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        this.model = new FormDataModel(meta.getEntityType(), () -> plugins);
        VIEWS.put(parameter.getPageId(), this);
        if (parameter.getParentPageId() != null) {
            // a form shown by another one gets its custom parameters as the browser sends them back: lists as JSON arrays
            parameter.getCustomParams().replaceAll((key, value) -> value instanceof java.util.Collection
                    || value instanceof Object[] ? com.alibaba.fastjson.JSON.toJSON(value) : value);
        }
    }

    /** Opens a form as the host does: attaches the plug-ins its metadata registers, raises the opening events, loads or creates its data. */
    public static FormView open(FormShowParameter parameter) {
        FormView view = new FormView(parameter);
        view.attach();
        if (!view.preOpen()) {
            return view;
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null && !"0".equals(pk.toString())) {
            view.model.load(pk);
            view.raise(plugin -> plugin.afterLoadData(new EventObject(view)));
        } else {
            view.raise(plugin -> plugin.createNewData(new kd.bos.entity.datamodel.events.BizDataEventArgs(view)));
            view.model.createNewData();
            // The new data is still being initialised: values set here raise no change or row events.
            view.model.beginInit();
            try {
                view.raise(plugin -> plugin.afterCreateNewData(new EventObject(view)));
            } finally {
                view.model.endInit();
            }
        }
        view.bindData();
        return view;
    }

    /** Attaches the plug-ins the form's metadata registers (a list's: those of its list part). */
    protected void attach() {
        for (IFormPlugin plugin : meta.createPlugins(this instanceof kd.bos.mvc.list.ListView)) {
            plugins.add(plugin);
            plugin.setView(this);
            parameter.getFormConfig().getPlugins().add(new kd.bos.entity.plugin.Plugin(plugin.getClass().getName()));
        }
        raise(IFormPlugin::initialize);
        raise(plugin -> plugin.registerListener(new EventObject(this)));
    }

    protected boolean preOpen() {
        PreOpenFormEventArgs args = new PreOpenFormEventArgs(this, parameter);
        raise(plugin -> plugin.preOpenForm(args));
        // a plug-in taken out of the form's configuration before the form opens does not run on it
        plugins.removeIf(plugin -> parameter.getFormConfig().getPlugins().stream()
                .noneMatch(registered -> registered.getClassName().equals(plugin.getClass().getName())));
        if (args.isCancel()) {
            notifications.add("cancel: " + args.getCancelMessage());
            VIEWS.remove(parameter.getPageId());
            closed = true;
            return false;
        }
        return true;
    }

    protected void bindData() {
        raise(plugin -> plugin.beforeBindData(new EventObject(this)));
        bindLists();
        raise(plugin -> plugin.afterBindData(new EventObject(this)));
    }

    /** List controls the form holds load their rows as the form binds. */
    private void bindLists() {
        com.alibaba.fastjson.JSONObject controls = meta.getJson().getJSONObject("controls");
        if (controls == null) {
            return;
        }
        for (String key : controls.keySet()) {
            if ("billlist".equals(meta.getControlType(key))) {
                ((kd.bos.list.BillList) getControl(key)).bindData();
            }
        }
    }

    protected void raise(java.util.function.Consumer<IFormPlugin> event) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public FormMeta getMeta() {
        return meta;
    }

    public String getPageId() {
        return parameter.getPageId();
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    public String getEntityId() {
        return meta.getEntityNumber();
    }

    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    /** Makes the control the form's metadata names for the key; null when it names none. */
    protected Control createControl(String key) {
        String type = meta.getControlType(key);
        Control control = null;
        if (type != null) {
            control = newControl(type);
        } else {
            DynamicProperty property = (DynamicProperty) model.getProperty(key);
            if (property instanceof MulBasedataProp) {
                control = new MulBasedataEdit();
            } else if (property instanceof BasedataProp) {
                control = new BasedataEdit();
            } else if (property instanceof EntryProp) {
                control = new EntryGrid();
            } else if (property instanceof kd.bos.entity.property.ComboProp) {
                control = new kd.bos.form.field.ComboEdit();
            } else if (property != null) {
                control = new FieldEdit();
            }
        }
        if (control != null) {
            control.setView(this, key);
        }
        return control;
    }

    protected Control newControl(String type) {
        switch (type) {
            case "button": return new Button();
            case "label": return new Label();
            case "image": return new Image();
            case "vector": return new kd.bos.form.control.Vector();
            case "container": return new Container();
            case "toolbar": return new Toolbar();
            case "entrygrid": return new EntryGrid();
            case "cardentry": return new CardEntry();
            case "customcontrol": return new CustomControl();
            case "treeview": return new kd.bos.form.control.TreeView();
            case "billlist": return new kd.bos.list.BillList();
            case "tabpage": return new kd.bos.form.container.TabPage();
            case "basedata": return new BasedataEdit();
            case "mulbasedata": return new MulBasedataEdit();
            case "field": return new FieldEdit();
            case "filtergrid": return new kd.bos.form.control.FilterGrid();
            default: throw new IllegalArgumentException("unknown control type " + type);
        }
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public void cacheFormShowParameter() {
    }

    public IFormView getParentView() {
        return parameter.getParentPageId() == null ? null : VIEWS.get(parameter.getParentPageId());
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    /**
     * This stub gives the same view that getView gives, with its plug-ins attached; the platform
     * gives a view that has no plug-ins loaded.
     */
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    /** The open form with that page id, or null. */
    public static FormView findView(String pageId) {
        return VIEWS.get(pageId);
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibles.put(key, visible);
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enables.put(key, enable);
        }
    }

    public void showMessage(String message) {
        notifications.add("message: " + message);
    }

    /**
     * This stub ignores the message type and records only the message and its detail, while the
     * platform styles the message box by its type.
     */
    public void showMessage(String message, String detail, kd.bos.form.MessageTypes type) {
        notifications.add("message: " + message + (detail == null || detail.isEmpty() ? "" : "\n" + detail));
    }

    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    public void showOperationResult(OperationResult result) {
        notifications.add((result.isSuccess() ? "result: " : "result error: ")
                + (result.getMessage() == null ? String.join("; ", result.getErrors()) : result.getMessage()));
    }

    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, null, options, ConfirmTypes.Default, null, null);
    }

    /**
     * This stub ignores the operation name and records the result as the one-argument overload
     * does.
     */
    public void showOperationResult(OperationResult result, String operateName) {
        showOperationResult(result);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null);
    }

    /**
     * This stub ignores the detail, the options and the confirm type, while the platform uses them
     * to build the box the user sees.
     */
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions) {
        confirms.add(new Confirm(message, listener, buttonCaptions));
    }

    /** A user's answer to the last confirm: raises confirmCallBack on the plug-in named by its listener (on all when it names none). */
    public void answerConfirm(MessageBoxResult result) {
        Confirm confirm = confirms.get(confirms.size() - 1);
        if (confirm.listener == null) {
            return;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, confirm.listener.getCallBackId(), result);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            boolean toAll = confirm.listener.getPlugin() == null && confirm.listener.getClassName() == null;
            if (toAll || plugin == confirm.listener.getPlugin() || plugin.getClass().getName().equals(confirm.listener.getClassName())) {
                plugin.confirmCallBack(event);
            }
        }
    }

    public void showForm(FormShowParameter shown) {
        shown.setParentPageId(getPageId());
        shown.setParentFormId(getFormId());
        if (shown.getPageId() == null) {
            shown.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        shownForms.add(shown);
    }

    /**
     * This stub ignores the text and only sets a flag, while the platform shows the text to the
     * user while it loads.
     */
    public void showLoading(LocaleString text) {
        loading = true;
    }

    public void hideLoading() {
        loading = false;
    }

    /**
     * This stub does nothing here, while the platform sends the given view's pending actions to
     * the browser with this form's response.
     */
    public void sendFormAction(IFormView view) {
    }

    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** Raises beforeDoOperation, runs the operation's host type unless cancelled, then raises afterDoOperation. */
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        invokedOperations.add(operateKey);
        invokedOptions.add(option);
        JSONObject definition = meta.getOperation(operateKey);
        FormOperate operate = FormOperate.create(definition.getString("type"));
        operate.setOperateKey(operateKey);
        operate.setOption(option);
        operate.setView(this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        raise(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = execute(operateKey, definition, option);
        raise(plugin -> plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        if (result != null && result.isSuccess() && definition.getBooleanValue("close")) {
            close();
        }
        return result;
    }

    /** Runs an operation's host type on this form's data; form operations (refresh, entry rows, close) give no result. */
    protected OperationResult execute(String operateKey, JSONObject definition, OperateOption option) {
        switch (definition.getString("type")) {
            case "refresh":
                Object pk = model.getDataEntity().getPkValue();
                if (pk != null && !"0".equals(pk.toString())) {
                    model.load(pk);
                    raise(plugin -> plugin.afterLoadData(new EventObject(this)));
                    bindData();
                }
                return null;
            case "newentry":
                model.createNewEntryRow(definition.getString("entry"));
                return null;
            case "deleteentry":
                // every selected row of the entry's grid; with none selected, the focused row
                String entry = definition.getString("entry");
                int[] selected = ((EntryGrid) getControl(entry)).getSelectRows();
                model.deleteEntryRows(entry, selected.length > 0 ? selected : new int[] {model.getEntryCurrentRowIndex(entry)});
                return null;
            case "close":
                close();
                return null;
            case "donothing":
                return new OperationResult();
            default:
                OperationResult result = OperationServiceHelper.executeOperate(operateKey, getEntityId(),
                        new kd.bos.dataentity.entity.DynamicObject[] {model.getDataEntity()}, option);
                if (result.isSuccess() && parameter.getStatus() == OperationStatus.ADDNEW) {
                    // the saved new bill is edited from now on, and its show parameter carries its id
                    parameter.setStatus(OperationStatus.EDIT);
                    if (parameter instanceof kd.bos.bill.BillShowParameter) {
                        ((kd.bos.bill.BillShowParameter) parameter).setPkId(model.getDataEntity().getPkValue());
                    }
                }
                return result;
        }
    }

    /** Refreshes the whole page: the host binds its data again (beforeBindData, afterBindData). */
    public void updateView() {
        bindData();
    }

    public void updateView(String key) {
        updatedViews.add(key);
    }

    /** The controls the form asked the browser to redraw. */
    public List<String> getUpdatedViews() {
        return updatedViews;
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        // This stub gives only a client proxy, one that records each action, and gives null for
        // every other service type, while the platform gives real services.
        if (type == kd.bos.form.IClientViewProxy.class) {
            return (T) (kd.bos.form.IClientViewProxy) (name, param) -> clientActions.add(new Object[] {name, param});
        }
        return null;
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Raises beforeClosed; unless cancelled closes and raises closedCallBack on the parent with the returned data. */
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        raise(plugin -> plugin.beforeClosed(before));
        if (before.isCancel() || closed) {
            return;
        }
        closed = true;
        VIEWS.remove(getPageId());
        FormView parent = (FormView) getParentView();
        if (parent != null && parameter.getCloseCallBack() != null) {
            parent.closedCallBack(parameter.getCloseCallBack(), returnData);
        }
        raise(plugin -> plugin.pageRelease(new EventObject(this)));
    }

    /** Delivers a shown form's closing to the plug-in or control its CloseCallBack names. */
    public void closedCallBack(kd.bos.form.CloseCallBack callBack, Object data) {
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        if (callBack.getPlugin() instanceof ICloseCallBack && !(callBack.getPlugin() instanceof IFormPlugin)) {
            ((ICloseCallBack) callBack.getPlugin()).closedCallBack(event);
            return;
        }
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin == callBack.getPlugin()
                    || callBack.getPlugin() == null && plugin.getClass().getName().equals(callBack.getClassName())) {
                plugin.closedCallBack(event);
            }
        }
    }

    /** Asks the browser to call back; the callbacks asked for are recorded. */
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    public List<String> getClientCallBacks() {
        return clientCallBacks;
    }

    /** The browser calls back: raises clientCallBack on the plug-ins. */
    public void clientCallBack(String name) {
        kd.bos.form.events.ClientCallBackEvent event = new kd.bos.form.events.ClientCallBackEvent(this, name);
        raise(plugin -> plugin.clientCallBack(event));
    }

    /** A custom control sends an event to the form. */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs args = new CustomEventArgs(getControl(key), eventName, eventArgs);
        raise(plugin -> plugin.customEvent(args));
    }

    // What the form would send to the browser.

    public List<String> getNotifications() {
        return notifications;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public FormShowParameter getLastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public Boolean getVisible(String key) {
        return visibles.get(key);
    }

    public Boolean getEnable(String key) {
        return enables.get(key);
    }

    public Map<String, String> getTexts() {
        return texts;
    }

    public Map<String, Object> getControlData() {
        return controlData;
    }

    public Map<String, Map<String, Object>> getControlMetadata() {
        return controlMetadata;
    }

    public List<String> getInvokedOperations() {
        return invokedOperations;
    }

    /** The option the operation was invoked with last (its variables go to the server side). */
    public OperateOption getInvokedOption(String operateKey) {
        return invokedOptions.get(invokedOperations.lastIndexOf(operateKey));
    }

    /** Actions sent to the browser through IClientViewProxy: {name, param}. */
    public List<Object[]> getClientActions() {
        return clientActions;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isLoading() {
        return loading;
    }

    /** A confirm the form showed. */
    public static class Confirm {
        public final String message;
        public final ConfirmCallBackListener listener;
        public final Map<Integer, String> buttonCaptions;

        Confirm(String message, ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions) {
            this.message = message;
            this.listener = listener;
            this.buttonCaptions = buttonCaptions;
        }
    }

    /**
     * This stub keeps the page cache in memory on this view object, so its values last only as
     * long as the object does. The platform keeps the cache with the page id in a shared store,
     * where its values last across requests.
     */
    private static class PageCache implements IPageCache {
        private final Map<String, String> values = new LinkedHashMap<>();

        public String get(String key) {
            return values.get(key);
        }

        public void put(String key, String value) {
            values.put(key, value);
        }

        public void remove(String key) {
            values.remove(key);
        }
    }
}
