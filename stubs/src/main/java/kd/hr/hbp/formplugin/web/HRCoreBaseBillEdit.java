// Stand-in for the host platform: the HR base of bill edit form plug-ins.
package kd.hr.hbp.formplugin.web;

public abstract class HRCoreBaseBillEdit extends kd.bos.bill.AbstractBillPlugIn {
}
