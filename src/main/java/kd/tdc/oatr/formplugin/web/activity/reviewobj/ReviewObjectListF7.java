/*
 * Review object list used as an F7 selection list, narrowed on each filter pass by the data rule
 * of the current user.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.queryservice.HRCSDataPermissionService;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;

/**
 * @description 考核对象列表插件作为F7控件的列表插件
 */
public class ReviewObjectListF7 extends HRCoreBaseList implements ReviewActivityDetailCommon {

	/**
	 * Fetched once when the class loads and shared by all instances.
	 */
	private static final HRCSDataPermissionService permissionService = ServiceFactory.getService(HRCSDataPermissionService.class);

	@Override
	public void setFilter(SetFilterEvent setFilterEvent) {
		super.setFilter(setFilterEvent);

		// Built from the requesting user's id each time, so each user sees only the rows their
		// data rule allows.
		QFilter dataRuleFilter = permissionService.getDataRule(RequestContext.get().getCurrUserId());
		setFilterEvent.addCustomQFilter(dataRuleFilter);
	}

}
