// Stand-in for the host platform: raised before the rows are validated; plug-ins may change the rows.
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;

public class BeforeValidateEventArgs extends ImportEventArgs {
    private final List<ImportBillData> billDatas;

    public BeforeValidateEventArgs(String extParams, ImportContext context, List<ImportBillData> billDatas) {
        super(extParams, context);
        this.billDatas = billDatas;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }
}
