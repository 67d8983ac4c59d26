// Stand-in for the host platform: the base of the operations raised on a form.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {
    public abstract String getOperateKey();

    public abstract OperateOption getOption();

    /** The operation's name as the form's metadata gives it ("name"), else its key. */
    public kd.bos.dataentity.entity.LocaleString getOperateName() {
        kd.bos.form.IFormView view = this instanceof FormOperate ? ((FormOperate) this).getView() : null;
        String name = view instanceof kd.bos.mvc.form.FormView
                ? ((kd.bos.mvc.form.FormView) view).getMeta().getOperation(getOperateKey()).getString("name") : null;
        return new kd.bos.dataentity.entity.LocaleString(name == null ? getOperateKey() : name);
    }
}
