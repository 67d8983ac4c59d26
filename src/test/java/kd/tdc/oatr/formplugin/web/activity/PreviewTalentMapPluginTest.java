/*
 * Opens the talent map preview form with an activity, an optional session and an optional map
 * entry, then reads the data the form pushes to talentmapcontrol. Without a session, the chosen
 * activity map is shown read-only, with axis names taken from the activity's dimensions. A session
 * in status B shows its own stored map. A session in status A shows the activity map its talentmap
 * field points at.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.tdc.oatr.common.bo.talentmap.AxisInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;
import kd.tdc.oatr.formplugin.web.activity.template.TalentMapTestSupport;

public class PreviewTalentMapPluginTest extends TalentMapTestSupport {

    /**
     * Builds a minimal map configuration with empty axes and the given grid template id,
     * serialised to the JSON kept in talentmapconfig_tag.
     */
    private static String mapJson(String gridTemplateId) {
        TalentMapConfigInfo config = new TalentMapConfigInfo();
        config.setxAxisInfo(new AxisInfo());
        config.setyAxisInfo(new AxisInfo());
        config.setGridTemplate(new kd.tdc.oatr.common.bo.talentmap.GridTemplateInfo());
        config.getGridTemplate().setId(gridTemplateId);
        return SerializationUtils.toJsonString(config);
    }

    /** An activity with two maps on the given dimensions; returns the activity. */
    private static DynamicObject activity(DynamicObject x, DynamicObject y) {
        DynamicObject activity = save("oatr_reviewactivity", "name", "act");
        // Rows get grid ids 11 and 22 in this order, so row 0 and row 1 can be told apart by the
        // template id the preview shows.
        for (String grid : new String[] {"11", "22"}) {
            DynamicObject map = activity.getDynamicObjectCollection("talentmapentry").addNew();
            map.set("xaxisdim", x);
            map.set("yaxisdim", y);
            map.set("talentmapconfig_tag", mapJson(grid));
        }
        DataStore.save(activity);
        return activity;
    }

    /**
     * Reads the entry id after the save; row is the position in talentmapentry, 0 for grid 11 and
     * 1 for grid 22.
     */
    private static long mapId(DynamicObject activity, int row) {
        return activity.getDynamicObjectCollection("talentmapentry").get(row).getLong("id");
    }

    /**
     * The ids are passed through as given, so null or empty values leave the session or the map
     * entry unset.
     */
    private static Map<String, Object> preview(Object activityId, Object sessionId, Object mapEntryId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("oatr_previewtalentmap");
        parameter.setCustomParam("activityId", activityId);
        parameter.setCustomParam("calibrateSessionId", sessionId);
        parameter.setCustomParam("mapEntryId", mapEntryId);
        return pushed(FormView.open(parameter), "talentmapcontrol");
    }

    @Test
    public void theChosenActivityMapIsShownReadOnlyWithItsAxisNames() {
        DynamicObject activity = activity(dimension("业绩"), dimension("潜力"));

        // Row 1 is chosen and no session is given, hence template 22.
        Map<String, Object> shown = preview(activity.getPkValue(), null, mapId(activity, 1));

        TalentMapConfigInfo map = (TalentMapConfigInfo) shown.get("data");
        assertEquals("22", map.getGridTemplate().getId());
        assertEquals("业绩", map.getxAxisInfo().getName());
        assertEquals("潜力", map.getyAxisInfo().getName());
        assertTrue(map.isCloseSettings());
        assertEquals("view", shown.get("pageStatus"));
        assertEquals("loadData", shown.get("eventName"));
    }

    @Test
    public void aRunningSessionShowsItsSnapshotAndAWaitingOneItsCurrentMap() {
        DynamicObject x = dimension("业绩");
        DynamicObject activity = activity(x, dimension("潜力"));
        // The running session stores its own map with grid 33 and only an x dimension. The waiting
        // session has the same map JSON but points through talentmap at row 0 of the activity.
        DynamicObject going = save("oatr_calibratesession", "calibratestatus", "B", "talentmapconfig_tag", mapJson("33"),
                "xaxisdim", x, "talentmap", String.valueOf(mapId(activity, 0)));
        DynamicObject waiting = save("oatr_calibratesession", "calibratestatus", "A", "talentmapconfig_tag", mapJson("33"),
                "talentmap", String.valueOf(mapId(activity, 0)));

        // For the running session the snapshot is used: grid 33, the x name from its xaxisdim, and
        // no y name because none is set.
        TalentMapConfigInfo snapshot = (TalentMapConfigInfo) preview(activity.getPkValue(), going.getPkValue(), null).get("data");
        assertEquals("33", snapshot.getGridTemplate().getId());
        assertEquals("业绩", snapshot.getxAxisInfo().getName());
        assertNull(snapshot.getyAxisInfo().getName());

        // For the waiting session, with an empty map entry id, grid 11 comes from activity row 0,
        // not grid 33 from the session.
        TalentMapConfigInfo current = (TalentMapConfigInfo) preview(activity.getPkValue(), waiting.getPkValue(), "").get("data");
        assertEquals("11", current.getGridTemplate().getId());
    }

}
