// Stand-in for the hrti talent portrait micro-service (IHRTIService): answers the portrait page of the employee and person it is given.
package kd.hr.hrti.mservice;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.common.mservice.HRMServiceResult;

public final class HRTIService {
    private HRTIService() {
    }

    /** args[0]: {employee, person, sceneNumber}; the portrait page opens in a new tab with them. */
    @SuppressWarnings("unchecked")
    public static HRMServiceResult showTalentPortrait(Object[] args) {
        Map<String, Object> params = (Map<String, Object>) args[0];
        if (params.get("employee") == null || Long.valueOf(0L).equals(params.get("employee"))) {
            return new HRMServiceResult(false, null, "未找到该员工的人才画像。");
        }
        FormShowParameter portrait = new FormShowParameter();
        portrait.setFormId("hrti_talentportrait");
        portrait.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        params.forEach(portrait::setCustomParam);
        return new HRMServiceResult(true, portrait, null);
    }
}
