// Stand-in for the host platform: an operation column of an entry grid; the source of its cells' package events.
package kd.bos.form.control;

public class OperationColumn extends Control {
    public OperationColumn(String key) {
        this.key = key;
    }
}
