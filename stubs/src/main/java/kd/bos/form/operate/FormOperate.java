// Stand-in for the host platform: an operation raised on a form; its subclasses name the host operation type.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    private String operateKey;
    private OperateOption option = OperateOption.create();
    private IFormView view;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The operate object the host makes for an operation type. */
    public static FormOperate create(String type) {
        FormOperate operate;
        switch (type) {
            case "save": operate = new kd.bos.entity.operate.Save(); break;
            case "submit": operate = new kd.bos.entity.operate.Submit(); break;
            case "delete": operate = new kd.bos.entity.operate.Delete(); break;
            case "donothing": operate = new kd.bos.entity.operate.Donothing(); break;
            case "deleteentry": operate = new kd.bos.form.operate.formop.DeleteEntry(); break;
            default: operate = new FormOperate(); break;
        }
        return operate;
    }
}
