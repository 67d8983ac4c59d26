/*
 * Shared person scope filter grid behaviour for review activity forms. Implementers supply the
 * grid control key, and may supply the data field holding the serialized condition. The default
 * methods bind the grid to oatr_reviewpersonfilter, load its field keys from the config service,
 * and convert its condition to and from JSON. They also disable the grid in view status and set
 * the control strategy label text.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewPersonScopeConfigApplicationService;

import org.apache.commons.lang3.StringUtils;

public interface ReviewActivityFilterGridCommon {

    String REVIEW_PER_SCOPE_FILTER = "reviewperscopefilter";

    String PERSON_SCOPE_CTL_STG_LABEL = "personscopectlstg_label";

    String REFRESH_TMP_VECTOR = "refreshtmp_vectorap";

    /**
     * Uses the grid key the implementing form returns.
     */
    default void initReviewPersonScopeFilterGrid(IFormView formView){
         initReviewPersonScopeFilterGrid(formView,getFilterGridControlKey());
    }

    /**
     * Entity number and filter field keys are set here, so this must run before any condition is
     * written to the grid.
     */
    default void initReviewPersonScopeFilterGrid(IFormView formView,String filterGridApKey){
        FilterGrid filterGrid = formView.getControl(filterGridApKey);
        filterGrid.setEntityNumber("oatr_reviewpersonfilter");
        ReviewPersonScopeConfigApplicationService service = ServiceFactory.getService(ReviewPersonScopeConfigApplicationService.class);
        List<String> filterKeys = service.getFilterKeys();
        filterGrid.setFilterFieldKeys(filterKeys);
    }

    String getFilterGridControlKey();

    /**
     * Re-initializes the grid first, then disables it only when the form was opened in VIEW
     * status.
     */
    default void disablePersonScopeFilterGrid(IFormView formView){
        initReviewPersonScopeFilterGrid(formView,getFilterGridControlKey());
        OperationStatus status = formView.getFormShowParameter().getStatus();
        if(status == OperationStatus.VIEW){
            formView.setEnable(Boolean.FALSE,getFilterGridControlKey());
        }
    }

    /**
     * Returns null by default; forms that store the condition override this with their data field
     * name.
     */
    default String getFilterGridStrTagKey(){
        return null;
    }

    /**
     * Serializes the grid's current condition, the same JSON form that setFilterGridCondition
     * reads back.
     */
    default String getFilterConditionStr(IFormView formView){
        return SerializationUtils.toJsonString(getFilterCondition(formView)) ;
    }

    default FilterCondition getFilterCondition(IFormView formView){
        FilterGrid filterGrid = formView.getControl(getFilterGridControlKey());
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        return filterGridState.getFilterCondition();
    }

    default void setFilterGridCondition(IFormView formView,String filterStr){
        // A non-empty string that deserializes to null leaves the grid unchanged, while an empty
        // string resets it to a blank condition.
        if(StringUtils.isNotEmpty(filterStr)){
            FilterCondition filterCondition  = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
            if(filterCondition != null){
                FilterGrid filterGrid = formView.getControl(getFilterGridControlKey());
                filterGrid.SetValue(filterCondition);
            }
        }else {
            FilterGrid filterGrid = formView.getControl(getFilterGridControlKey());
            filterGrid.SetValue(new FilterCondition());
        }
    }

    default void setPersonScopeCtlStgLabelValue(IFormView formView,String ctlStgLabelValue){
        Label control = formView.getControl(ReviewActivityFilterGridCommon.PERSON_SCOPE_CTL_STG_LABEL);
        // Empty gives blank text, "1" gives the ReviewActivityEdit_1 text, and any other value
        // gives ReviewActivityEdit_2.
        if(HRStringUtils.isEmpty(ctlStgLabelValue)){
            control.setText("");
        }else if("1".equals(ctlStgLabelValue)){
            control.setText(ResManager.loadKDString("不允许调整","ReviewActivityEdit_1","tdc-oatr-formplugin"));
        }else {
            control.setText(ResManager.loadKDString("允许调整","ReviewActivityEdit_2","tdc-oatr-formplugin"));
        }
    }
}
