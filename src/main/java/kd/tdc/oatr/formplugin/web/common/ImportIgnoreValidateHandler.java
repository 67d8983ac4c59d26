/*
 * Import validation handler registered under the IGNORE validator order. Its validate body is
 * empty, so this stage adds no errors to the ImportLog for any imported bill data.
 */
package kd.tdc.oatr.formplugin.web.common;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class ImportIgnoreValidateHandler extends AbstractValidateHandler {
    //顺序
    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.IGNORE;
    }

    @Override
    public void validate(List<ImportBillData> importBillDataList, ImportLog importLog) {
        // 不让数据体检做校验
    }
}
