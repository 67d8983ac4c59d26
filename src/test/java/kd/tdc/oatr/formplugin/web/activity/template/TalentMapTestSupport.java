/*
 * Shared helpers for the talent-map tests: they save grid templates and review dimensions through
 * the host's save and open the map child page a parent form has shown. They also read back what
 * the map page pushed to its customcontrolap control, or what was serialized into a row's
 * talentmapconfig_tag. Grid configs and map configs go through SerializationUtils as JSON.
 */
package kd.tdc.oatr.formplugin.web.activity.template;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mvc.form.FormView;
import kd.tdc.oatr.HostTestSupport;
import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;
import kd.tdc.oatr.common.bo.gridtemplate.GridConfigInfo;
import kd.tdc.oatr.common.bo.gridtemplate.GridTextInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;

/**
 * Grid templates, dimensions and the talent-map child page as the host shows it inside a map form.
 */
public abstract class TalentMapTestSupport extends HostTestSupport {

    /**
     * Builds an x-by-y grid of x*y blocks numbered from 1 and named name-number; "T1" at 3x3 gives
     * blocks "T1-1" to "T1-9". The grid is stored as JSON in gridconfig_tag, with the current time
     * as updatetime.
     */
    protected static DynamicObject gridTemplate(String name, int x, int y) {
        GridConfigInfo config = new GridConfigInfo();
        config.setxAxisScales(x);
        config.setyAxisScales(y);
        List<GridBlockInfo> blocks = new ArrayList<>();
        for (int i = 1; i <= x * y; i++) {
            GridBlockInfo block = new GridBlockInfo();
            block.setNumber(String.valueOf(i));
            // Each block gets its own name and description objects, but only the name text is
            // filled.
            block.setName(new GridTextInfo());
            block.setDesc(new GridTextInfo());
            block.getName().setText(name + "-" + i);
            blocks.add(block);
        }
        config.setGridBlocks(blocks);
        return save("oatr_gridtemplate", "name", name, "gridconfig_tag", SerializationUtils.toJsonString(config),
                "updatetime", new Date());
    }

    protected static DynamicObject dimension(String name) {
        return save("oatr_reviewdimension", "name", name);
    }


    /** The host opens the map page that the form showed in its map container. */
    protected static FormView openMapPage(FormView parent) {
        return openShown(parent, "oatr_reviewtalentmap");
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> pushed(FormView view, String control) {
        return (Map<String, Object>) view.getControlData().get(control);
    }

    protected static TalentMapConfigInfo pushedMap(FormView mapPage) {
        return (TalentMapConfigInfo) pushed(mapPage, "customcontrolap").get("data");
    }

    /**
     * Parses a serialized config, such as a parent row's talentmapconfig_tag, back into a
     * TalentMapConfigInfo.
     */
    protected static TalentMapConfigInfo config(String json) {
        return SerializationUtils.fromJsonString(json, TalentMapConfigInfo.class);
    }
}
