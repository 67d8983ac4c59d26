// Stand-in for the host platform: the controller of an open form.
package kd.bos.mvc.form;

public interface IFormController {
    /** Raises registerListener on the form's plug-ins again. */
    void registerListener();
}
