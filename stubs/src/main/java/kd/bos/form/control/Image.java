// Stand-in for the host platform: an image; its url is recorded on the view.
package kd.bos.form.control;

public class Image extends Control {
    public void setUrl(String url) {
        record().getControlData().put(key, url);
    }
}
