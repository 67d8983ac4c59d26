// Stand-in for the host platform: the HR base of base data list plug-ins.
package kd.hr.hbp.formplugin.web;

public abstract class HRDataBaseList extends kd.bos.list.plugin.AbstractListPlugin {
}
