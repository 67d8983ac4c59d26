// Stand-in for the host platform: raised before the validators run; plug-ins may replace the validator of a slot.
package kd.hr.impt.common.plugin;

import java.util.Map;

import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class BeforeInitValidatorEventArgs extends ImportEventArgs {
    private final Map<ValidatorEnum, AbstractValidateHandler> validators;

    public BeforeInitValidatorEventArgs(String extParams, ImportContext context,
            Map<ValidatorEnum, AbstractValidateHandler> validators) {
        super(extParams, context);
        this.validators = validators;
    }

    public void setValidator(ValidatorEnum slot, AbstractValidateHandler handler) {
        validators.put(slot, handler);
    }
}
