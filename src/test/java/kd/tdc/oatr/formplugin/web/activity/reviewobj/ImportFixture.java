package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.hr.impt.core.ImportRunner;

/**
 * The data of a review activity the import tests share: two dimensions (业绩 on the map's score
 * axis 0..100, 潜力 on its percent axis 0%..100%), one evaluation item per dimension, one group,
 * and the review object E001 张三 holding a 业绩 result and a 业绩-沟通 evaluation.
 */
final class ImportFixture {
    DynamicObject perf;
    DynamicObject pot;
    DynamicObject commItem;
    DynamicObject leadItem;
    DynamicObject activity;
    DynamicObject group;
    DynamicObject zhangsan;

    static DynamicObject save(String entity, Object... propertyValues) {
        DynamicObject object = EntityMetadataCache.getDataEntityType(entity).createInstance();
        for (int i = 0; i < propertyValues.length; i += 2) {
            object.set((String) propertyValues[i], propertyValues[i + 1]);
        }
        DataStore.save(object);
        return object;
    }

    static ImportFixture create(String activityStatus) {
        ImportFixture f = new ImportFixture();
        f.perf = save("oatr_reviewdimension", "number", "PERF", "name", "业绩");
        f.pot = save("oatr_reviewdimension", "number", "POT", "name", "潜力");
        f.commItem = save("oatr_evaluationitem", "number", "COMM", "name", "沟通");
        f.leadItem = save("oatr_evaluationitem", "number", "LEAD", "name", "领导力");
        f.activity = save("oatr_reviewactivity", "name", "2026盘点", "activitystatus", activityStatus);
        DynamicObjectCollection dims = f.activity.getDynamicObjectCollection("dimesionentry");
        dims.addNew().set("reviewdimension", f.perf);
        dims.get(0).getDynamicObjectCollection("dimevaluation").addNew().set("fbasedataid", f.commItem);
        dims.addNew().set("reviewdimension", f.pot);
        dims.get(1).getDynamicObjectCollection("dimevaluation").addNew().set("fbasedataid", f.leadItem);
        DynamicObject map = f.activity.getDynamicObjectCollection("talentmapentry").addNew();
        map.set("xaxisdim", f.perf);
        map.set("yaxisdim", f.pot);
        map.set("talentmapconfig_tag", "{\"xAxisInfo\":{\"valueType\":{\"type\":\"score\"},"
                + "\"divideScale\":{\"values\":[\"0\",\"60\",\"80\",\"100\"]}},"
                + "\"yAxisInfo\":{\"valueType\":{\"type\":\"percent\"},\"divideScale\":{\"values\":[\"0%\",\"50%\",\"100%\"]}}}");
        DataStore.save(f.activity);
        f.group = save("oatr_reviewgroup", "number", "G1", "name", "一组", "reviewactivity", f.activity);
        f.zhangsan = save("oatr_reviewobject", "number", "E001", "name", "张三", "reviewactivity", f.activity,
                "reviewgroup", f.group, "reviewstatus", "B");
        DynamicObject result = f.zhangsan.getDynamicObjectCollection("entryentity_dimension").addNew();
        result.set("dimension", f.perf);
        result.set("dimensionvalue", "70");
        DynamicObject eval = f.zhangsan.getDynamicObjectCollection("entryentity_dimeval").addNew();
        eval.set("evaldim", f.perf);
        eval.set("dimevalitem", f.commItem);
        eval.set("dimevalvalue", "A");
        DataStore.save(f.zhangsan);
        return f;
    }

    /** Another review object of the group, with no results. */
    DynamicObject object(String number, String name, String status) {
        return save("oatr_reviewobject", "number", number, "name", name, "reviewactivity", activity,
                "reviewgroup", group, "reviewstatus", status);
    }

    /** Makes the user an active collaborator of the group. */
    static void collaborator(DynamicObject group, long userId) {
        DynamicObject row = group.getDynamicObjectCollection("entryentity").addNew();
        row.set("collaborator", userId);
        row.set("colstatus", "1");
        DataStore.save(group);
    }

    /** The activity moves to another status (e.g. it ends while an import is open). */
    void status(String activityStatus) {
        activity.set("activitystatus", activityStatus);
        DataStore.save(activity);
    }

    /** The review-object list of the activity's group, as the activity page opens it. */
    ListView objectList(String collaborationFlag) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("oatr_reviewobject");
        parameter.setCustomParam("activityId", activity.getPkValue());
        parameter.setCustomParam("groupId", Arrays.asList((Long) group.getPkValue()));
        parameter.setCustomParam("collaboration_flag", collaborationFlag);
        return ListView.open(parameter);
    }

    /** The import start form the list's import operation opens. */
    static FormView startForm(ListView list, String operation) {
        list.invokeOperation(operation);
        return FormView.open(list.getLastShownForm());
    }

    /** An import through the template, started from the group's list by its import operation. */
    ImportRunner runner(String template, String collaborationFlag) {
        String operation = template.startsWith("dimresult") ? "import_dim_result"
                : template.startsWith("evalinfo") ? "import_evaluation_result" : "importobjdata";
        return new ImportRunner(template, startForm(objectList(collaborationFlag), operation));
    }

    /** A sheet row: column key, cell text, ... */
    static Map<String, Object> row(Object... cells) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < cells.length; i += 2) {
            row.put((String) cells[i], cells[i + 1]);
        }
        return row;
    }

    static List<Map<String, Object>> rows(Map<String, Object>... rows) {
        return Arrays.asList(rows);
    }
}
