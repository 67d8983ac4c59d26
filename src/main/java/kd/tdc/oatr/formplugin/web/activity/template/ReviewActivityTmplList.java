/*
 * Orders the evaluation template list by most recent modification first, setting the sort clause
 * after the base class has prepared the list filter.
 */
package kd.tdc.oatr.formplugin.web.activity.template;

import kd.bos.form.events.SetFilterEvent;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;

/**
 *  功能说明：评估模板列表插件
 */
public class ReviewActivityTmplList extends HRCoreBaseList {

    // 列表按修改时间倒序排列
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        setFilterEvent.setOrderBy("modifytime desc");
    }
}
