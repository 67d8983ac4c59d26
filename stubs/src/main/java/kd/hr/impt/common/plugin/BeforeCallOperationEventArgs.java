// Stand-in for the host platform: raised before the valid rows are saved; plug-ins pick the operation and its options.
package kd.hr.impt.common.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;

public class BeforeCallOperationEventArgs extends ImportEventArgs {
    private final DynamicObject[] dynamicObjects;
    private final List<ImportBillData> importBillDatas;
    private Map<String, OperateOption> operateOptions = new HashMap<>();
    private Map<String, String> submitOPs = new HashMap<>();

    public BeforeCallOperationEventArgs(String extParams, ImportContext context, DynamicObject[] dynamicObjects,
            List<ImportBillData> importBillDatas) {
        super(extParams, context);
        this.dynamicObjects = dynamicObjects;
        this.importBillDatas = importBillDatas;
    }

    public Object[] getDynamicObjects() {
        return dynamicObjects;
    }

    public List<ImportBillData> getImportBillDatas() {
        return importBillDatas;
    }

    public Map<String, OperateOption> getOperateOptions() {
        return operateOptions;
    }

    public void setOperateOptions(Map<String, OperateOption> operateOptions) {
        this.operateOptions = operateOptions;
    }

    public Map<String, String> getSubmitOPs() {
        return submitOPs;
    }

    public void setSubmitOPs(Map<String, String> submitOPs) {
        this.submitOPs = submitOPs;
    }
}
