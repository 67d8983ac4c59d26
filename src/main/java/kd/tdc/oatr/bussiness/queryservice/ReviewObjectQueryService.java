/*
 * Queries oatr_reviewobject by extending HRBaseServiceHelper, so every method runs the inherited
 * query on that entity and differs only in field list and filters. One shared field set serves the
 * calibration card lookup and the filtered lookup; another returns group, error and dimension
 * entries for the calibration list.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 盘点对象查询服务
 */
public class ReviewObjectQueryService extends HRBaseServiceHelper {

    /**
     * 校准卡片与预览用的盘点对象字段
     */
    private static final String REVIEW_OBJECT_DATA_FIELDS =
            "id,person,adminorg,pospattern,stdposition,position,job,supereval,entryentity_dimension,entryentity_map,entryentity_mapbefore";

    /**
     * Binds the inherited helper to the review object entity; each instance queries only that
     * entity.
     */
    public ReviewObjectQueryService() {
        super("oatr_reviewobject");
    }

    /**
     * 校准卡片用的盘点对象：人员、行政组织、岗位、直接上级、维度结果、校准前后落位
     */
    public DynamicObject[] getReviewObjectData(List<Long> ids) {
        return query(REVIEW_OBJECT_DATA_FIELDS, new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * 满足条件的盘点对象id
     */
    public DynamicObject[] listReviewObjectIdWithFilter(QFilter[] filters) {
        // Selects only id, so callers get light rows for collecting ids.
        return query("id", filters);
    }

    /**
     * 校准列表用的盘点对象：评估组、错误信息、校准前落位、维度结果及评估项评估
     */
    public DynamicObject[] getReviewObjectEntity(List<Long> ids) {
        return query("id,reviewgroup,errormsgentry,entryentity_mapbefore,entryentity_dimension,entryentity_dimeval",
                new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * 按id并满足附加条件（可含null，即不限）的盘点对象
     */
    public DynamicObject[] listReviewObjectDataWithFilter(List<Long> ids, List<QFilter> filters) {
        // Copies the caller's list before adding the id filter, so the list passed in is left
        // unchanged; a null filters list throws NullPointerException here.
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("id", "in", ids));
        return query(REVIEW_OBJECT_DATA_FIELDS, all.toArray(new QFilter[0]));
    }
}
