// Stand-in for the host platform: the HR base of base data edit form plug-ins.
package kd.hr.hbp.formplugin.web;

public abstract class HRDataBaseEdit extends kd.bos.base.AbstractBasePlugIn {
}
