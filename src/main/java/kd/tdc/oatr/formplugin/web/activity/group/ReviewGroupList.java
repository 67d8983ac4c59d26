/*
 * Lists review groups using the base list's filter, ordered by sortnum descending, then number
 * ascending.
 */
package kd.tdc.oatr.formplugin.web.activity.group;

import kd.bos.form.events.SetFilterEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class ReviewGroupList extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.setOrderBy("sortnum desc,number asc");
    }
}
