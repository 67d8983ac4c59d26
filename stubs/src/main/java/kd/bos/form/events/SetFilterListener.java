// Stand-in for the host platform: listens to a list control building its query.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
