// Stand-in for the host platform: the HR base of core list plug-ins.
package kd.hr.hbp.formplugin.web;

public abstract class HRCoreBaseList extends kd.bos.list.plugin.AbstractListPlugin {
}
