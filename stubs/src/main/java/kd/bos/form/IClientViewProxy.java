// Stand-in for the host platform: actions a form sends to the browser.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);
}
