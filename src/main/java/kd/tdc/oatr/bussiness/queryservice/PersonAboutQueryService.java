/*
 * Looks up each person's employment file, preferring the primary one, and builds display cards
 * from employment files. Both methods query hr_ermanfile through a shared static helper.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员相关查询：任职档案与人员卡片信息
 */
public class PersonAboutQueryService {
    private static final HRBaseServiceHelper ERMAN_FILE_HELPER = new HRBaseServiceHelper("hr_ermanfile");

    /**
     * 每个人员的任职档案，主任职优先；没有任职档案的人员不返回
     */
    public Map<Long, DynamicObject> listPrimaryErmanFile(List<Long> personIds) {
        Map<Long, DynamicObject> result = new HashMap<>(personIds.size());
        // The sort puts primary files first and, within each group, the lowest id first. The loop
        // below relies on this order.
        DynamicObject[] files = ERMAN_FILE_HELPER.query("id,person,isprimary",
                new QFilter[] {new QFilter("person.id", "in", personIds)}, "isprimary desc,id asc");
        for (DynamicObject file : files) {
            // putIfAbsent keeps the first file met for each person. For example, a person with a
            // non-primary file 4 and a primary file 9 gets file 9. With no primary file, the
            // person gets the lowest id.
            result.putIfAbsent(file.getLong("person.id"), file);
        }
        return result;
    }

    /**
     * 任职档案的卡片字段：头像、姓名、工号、行政组织、岗位，空值为null
     */
    public List<Map<String, Object>> getCardFields(List<Long> ermanFileIds) {
        // The cards follow the query's result order, not the order of the input ids. Ids that are
        // not found add no card.
        List<Map<String, Object>> cards = new ArrayList<>(ermanFileIds.size());
        DynamicObject[] files = ERMAN_FILE_HELPER.query("person,adminorg,position",
                new QFilter[] {new QFilter("id", "in", ermanFileIds)});
        for (DynamicObject file : files) {
            Map<String, Object> card = new HashMap<>(8);
            card.put("headsculpture", emptyToNull(file.getString("person.headsculpture")));
            card.put("name", emptyToNull(file.getString("person.name")));
            card.put("number", emptyToNull(file.getString("person.number")));
            // The organisation's name is taken, but the position is read directly as a string.
            card.put("adminorg", emptyToNull(file.getString("adminorg.name")));
            card.put("position", emptyToNull(file.getString("position")));
            cards.add(card);
        }
        return cards;
    }

    /**
     * Turns empty strings into null as well, so the cards use one marker for "no value".
     */
    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
