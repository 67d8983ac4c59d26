// Stand-in for the host platform: the HR base of dynamic form plug-ins.
package kd.hr.hbp.formplugin.web;

public abstract class HRDynamicFormBasePlugin extends kd.bos.form.plugin.AbstractFormPlugin {
}
