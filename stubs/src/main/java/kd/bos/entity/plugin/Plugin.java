// Stand-in for the host platform: a plug-in registered on a form.
package kd.bos.entity.plugin;

public class Plugin {
    private String className;

    public Plugin(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
