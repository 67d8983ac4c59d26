// Stand-in for the host platform: a Toolbar control.
package kd.bos.form.control;

public class Toolbar extends Control {
}
