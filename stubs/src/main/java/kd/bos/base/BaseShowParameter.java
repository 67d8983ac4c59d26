// Stand-in for the host platform: what a base data form is opened with.
package kd.bos.base;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;

public class BaseShowParameter extends BillShowParameter {
    private BillOperationStatus billStatus;

    public BillOperationStatus getBillStatus() {
        if (billStatus != null) {
            return billStatus;
        }
        OperationStatus status = getStatus();
        return status == OperationStatus.VIEW ? BillOperationStatus.VIEW
                : status == OperationStatus.EDIT ? BillOperationStatus.EDIT : BillOperationStatus.ADDNEW;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
