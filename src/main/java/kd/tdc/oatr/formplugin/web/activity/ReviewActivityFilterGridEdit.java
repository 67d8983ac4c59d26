/*
 * Edit plugin that sets up the person scope filter grid before data binding. After binding, it
 * restores the saved condition from perscopefilter_tag and locks the grid when personscopectlstg
 * is "1".
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class ReviewActivityFilterGridEdit extends HRDataBaseEdit implements ReviewActivityFilterGridCommon {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs before binding so the grid is configured before afterBindData writes a condition
        // into it.
        initReviewPersonScopeFilterGrid(this.getView());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject  dataEntity = this.getModel().getDataEntity();
        String filterStr = dataEntity.getString(getFilterGridStrTagKey());
        setFilterGridCondition(this.getView(),filterStr);
        //控制仅查看
        String ctlStg = dataEntity.getString("personscopectlstg");
        // This lock is applied from the record's own strategy, regardless of the form's operation
        // status.
        if("1".equals(ctlStg)){
            this.getView().setEnable(Boolean.FALSE,getFilterGridControlKey());
        }
    }

    @Override
    public String getFilterGridControlKey() {
        return REVIEW_PER_SCOPE_FILTER;
    }

    @Override
    public String getFilterGridStrTagKey() {
        return "perscopefilter_tag";
    }

}
