// Stand-in for the host platform: a tab page; its text is recorded on the view.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class TabPage extends Control {
    public void setText(LocaleString text) {
        record().getTexts().put(key, text == null ? null : text.toString());
    }
}
