// Stand-in for the host platform: a Container control.
package kd.bos.form.control;

public class Container extends Control {
}
