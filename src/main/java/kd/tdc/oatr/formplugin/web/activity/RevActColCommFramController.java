/*
 * Limits a base data selection to the review activities where the current user is listed with
 * colstatus "1" in a review group entry. buildBaseDataCoreFilter queries oatr_reviewgroup for
 * matching rows and collects their reviewactivity ids into a set. It then adds an id-in filter on
 * that set to the event.
 */
package kd.tdc.oatr.formplugin.web.activity;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasedataController;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class RevActColCommFramController extends AbstractBasedataController {

    private static final HRBaseServiceHelper REVIEWGROUP_REPOSITORY = new HRBaseServiceHelper("oatr_reviewgroup");

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        super.buildBaseDataCoreFilter(event);
        // The user id comes from the current request context, so the filter differs per signed-in
        // user.
        QFilter userQFilter = new QFilter("entryentity.collaborator", QCP.equals, RequestContext.get().getCurrUserId());
        QFilter statusQFilter = new QFilter("entryentity.colstatus", QCP.equals, "1");
        DynamicObject[] collaborators = REVIEWGROUP_REPOSITORY.query("entryentity,reviewactivity.id", new QFilter[]{userQFilter, statusQFilter});
        // Collecting into a set removes duplicates when several groups point to the same review
        // activity.
        event.addQFilters(Lists.newArrayList(new QFilter("id", QCP.in, Arrays
                .stream(collaborators)
                .map(d -> d.getLong("reviewactivity.id")).collect(Collectors.toSet()))));
    }
}
