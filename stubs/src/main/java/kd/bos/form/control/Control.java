// Stand-in for the host platform: a control of a form; what it sends to the browser is recorded on the view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Control {
    protected String key;
    protected IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();

    public void setView(IFormView view, String key) {
        this.view = view;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    protected FormView record() {
        return (FormView) view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** A user's click: raises beforeClick and, unless cancelled, click on the listeners; then runs the operation the control's metadata names ("operation"). */
    public void click() {
        kd.bos.form.control.events.BeforeClickEvent before = new kd.bos.form.control.events.BeforeClickEvent(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(new EventObject(this));
        }
        com.alibaba.fastjson.JSONObject spec = view instanceof FormView ? ((FormView) view).getMeta().getControlSpec(key) : null;
        if (spec != null && spec.getString("operation") != null) {
            view.invokeOperation(spec.getString("operation"));
        }
    }
}
