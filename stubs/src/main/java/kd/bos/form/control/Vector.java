// Stand-in for the host platform: a vector icon the user can click.
package kd.bos.form.control;

public class Vector extends Control {
}
