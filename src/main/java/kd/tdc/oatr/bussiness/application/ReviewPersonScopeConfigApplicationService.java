/*
 * Lists the field names of the person-scope filter entity, read from its cached metadata, so that
 * callers know which fields a review's person scope can filter on.
 */
package kd.tdc.oatr.bussiness.application;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * 盘点人员范围配置
 */
public class ReviewPersonScopeConfigApplicationService {
    /**
     * 人员范围过滤实体
     */
    public static final String PERSON_FILTER_ENTITY = "oatr_reviewpersonfilter";

    /**
     * 人员范围可过滤的字段
     */
    public List<String> getFilterKeys() {
        // Names keep the property order of the cached entity type. Only the exact name id is
        // dropped, so an entity with no other properties gives an empty list.
        return EntityMetadataCache.getDataEntityType(PERSON_FILTER_ENTITY).getProperties().stream()
                .map(DynamicProperty::getName).filter(name -> !"id".equals(name)).collect(Collectors.toList());
    }
}
