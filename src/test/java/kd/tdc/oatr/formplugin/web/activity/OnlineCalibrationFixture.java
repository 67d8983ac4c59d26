package kd.tdc.oatr.formplugin.web.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.tdc.oatr.HostTestSupport;

/**
 * Data of one calibration session: an activity going on (created by user 1) with a 2x1 talent map
 * "01 高潜"/"02 骨干" (block numbers 1 and 2, advised ratios 50%), its session and people.
 */
public abstract class OnlineCalibrationFixture extends HostTestSupport {
    static final String MAP_CONFIG = "{\"xAxisInfo\":{\"name\":\"\"},\"yAxisInfo\":{\"name\":\"\"},"
            + "\"gridData\":{\"gridBlocks\":[{\"number\":\"1\",\"customNumber\":\"01\",\"name\":{\"text\":\"高潜\"}},"
            + "{\"number\":\"2\",\"customNumber\":\"02\",\"name\":{\"text\":\"骨干\"}}]},"
            + "\"distributionRatio\":{\"values\":[{\"gridBlockNo\":\"1\",\"ratio\":\"50%\"},{\"gridBlockNo\":\"2\",\"ratio\":\"50%\"}]}}";

    DynamicObject activity;
    DynamicObject mapEntry;
    DynamicObject session;

    /** An activity in the given status with one talent map, and a session on that map. */
    void session(String activityStatus, String sessionStatus) {
        DynamicObject x = save("oatr_reviewdimension", "name", "业绩");
        DynamicObject y = save("oatr_reviewdimension", "name", "潜力");
        activity = save("oatr_reviewactivity", "name", "2026盘点", "activitystatus", activityStatus, "creator", 1L);
        mapEntry = activity.getDynamicObjectCollection("talentmapentry").addNew();
        mapEntry.set("xaxisdim", x);
        mapEntry.set("yaxisdim", y);
        mapEntry.set("talentmapconfig_tag", MAP_CONFIG);
        DataStore.save(activity);
        session = save("oatr_calibratesession", "name", "一轮校准", "calibratestatus", sessionStatus,
                "reviewactivity", activity.getPkValue(), "talentmap", String.valueOf(mapEntry.getPkValue()),
                "xaxisdim", x, "yaxisdim", y, "talentmapconfig_tag", MAP_CONFIG, "calibratereason", "1");
    }

    /** Another activity with a session whose map reuses the codes: "01-1" is 明星 there and 骨干 (02) is block 7. */
    static void otherActivityReusingTheCodes() {
        String config = MAP_CONFIG.replace("高潜", "明星").replace("\"number\":\"2\"", "\"number\":\"7\"");
        DynamicObject other = save("oatr_reviewactivity", "name", "其他盘点", "activitystatus", "B");
        other.getDynamicObjectCollection("talentmapentry").addNew().set("talentmapconfig_tag", config);
        DataStore.save(other);
        save("oatr_calibratesession", "reviewactivity", other, "calibratestatus", "B", "talentmapconfig_tag", config);
    }

    /** A further session on the same activity and map. */
    void nextSession(String sessionStatus) {
        session = save("oatr_calibratesession", "name", "二轮校准", "calibratestatus", sessionStatus,
                "reviewactivity", activity.getPkValue(), "talentmap", session.getString("talentmap"),
                "xaxisdim", session.get("xaxisdim"), "yaxisdim", session.get("yaxisdim"), "talentmapconfig_tag", MAP_CONFIG,
                "calibratereason", "1");
    }

    /** A person of the session: review object placed before at the position, calibration row with the result. */
    DynamicObject person(String number, String before, String result, String reason) {
        DynamicObject person = save("hr_person", "number", number, "name", "P" + number);
        DynamicObject org = save("bos_org", "name", "研发部");
        DynamicObject reviewObject = save("oatr_reviewobject", "person", person, "adminorg", org, "pospattern", "1",
                "position", save("hr_position", "name", "工程师"));
        DynamicObjectCollection mapBefore = reviewObject.getDynamicObjectCollection("entryentity_mapbefore");
        DynamicObject row = mapBefore.addNew();
        row.set("mapbeforekey", String.valueOf(mapEntry.getPkValue()));
        row.set("mapbeforevalue", before);
        DataStore.save(reviewObject);
        return save("oatr_onlinecalibration", "calibratesession", session, "person", person, "reviewobject", reviewObject,
                "calibratebefore", before, "calibrateresult", result, "calibratereason", reason);
    }

    /** The calibration list of the session, as the detail page embeds it. */
    ListView openBoard(String pageStatus) {
        return ListView.open(boardParameter(pageStatus));
    }

    ListShowParameter boardParameter(String pageStatus) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("oatr_onlinecalibration");
        parameter.setBillFormId("oatr_onlinecalibration");
        parameter.setParentFormId("oatr_onlinecaldetail");
        parameter.setCustomParam("activityId", activity.getPkValue());
        parameter.setCustomParam("calSessionId", String.valueOf(session.getPkValue()));
        parameter.setCustomParam("pageStatus", pageStatus);
        parameter.setCustomParam("calibrateStatus", session.getString("calibratestatus"));
        parameter.setCustomParam("talentMapKey", session.getString("talentmap"));
        return parameter;
    }

    /** The card the control sends when a person is dragged to another grid. */
    static String move(DynamicObject calibration, String before, String after, String reason) {
        return "{\"personId\":\"" + calibration.getLong("person.id") + "\",\"calibratePath\":{\"beforeCard\":\"" + before
                + "\",\"afterCard\":\"" + after + "\"},\"reason\":\"" + reason + "\"}";
    }

    static String status(Object sessionId) {
        return DataStore.load("oatr_calibratesession", sessionId).getString("calibratestatus");
    }
}
