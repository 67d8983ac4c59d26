// Stand-in for the host platform: the look of a confirm.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait, Fail
}
