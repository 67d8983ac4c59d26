/*
 * Builds the dynamic columns of the review-object list and fills their cells. Before the grid is
 * created, beforeCreateListColumns reads the activity's talent-map and dimension entries and
 * inserts placement, score and evaluation columns after the errormsg column. It then prunes
 * questionnaire columns by the selected node, adds one column per outer tool type, and caches tool
 * names by review group in the page cache. beforeCreateListDataProvider installs
 * ReviewObjectListDataProvider, which loads each page's review-object entries and writes values
 * onto the rows under the same keys the columns use (fi_, af_, be_, dim_, origdim_, eval_,
 * tooltype_). packageData then copies those row values into the matching cells as display text,
 * and the custom parameter "nodeId" set to "notjoin" suppresses all three steps.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.tdc.oatr.reviewobject.IDimensionOriginalValueExtendService;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.domain.activity.ReviewActivityService;
import kd.tdc.oatr.bussiness.queryservice.ReviewToolQueryService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;

/**
 * 校准对象列表动态列
 */
public class ReviewObjectDynamicColumnList extends AbstractListPlugin {

    private static final HRBaseServiceHelper OUTER_TOOL_HELPER = new HRBaseServiceHelper("oatr_outertoolentity");
    /**
     * Review-object entity helper; the nested data provider uses it to load the entries of each
     * page's rows by id in a single query.
     */
    private static final HRBaseServiceHelper REVIEWOBJECT_HELPER =
            new HRBaseServiceHelper("oatr_reviewobject");
    /**
     * Loads the activity together with its talent-map and dimension entries when the columns are
     * built.
     */
    private static final ReviewActivityService reviewActivityService =
            (ReviewActivityService) ServiceFactory.getService(ReviewActivityService.class);
    private static final Log log = LogFactory.getLog(ReviewObjectDynamicColumnList.class);
    /**
     * Finds the review tool configured for an activity. Its inner entries decide which
     * questionnaire columns stay, and its outer entries produce the tool-type columns and the
     * cached tool names.
     */
    private final ReviewToolQueryService toolQueryService =
            (ReviewToolQueryService) ServiceFactory.getService(ReviewToolQueryService.class);

    /**
     * Changes args in place: columns are inserted into args.getListColumns() by position and new
     * groups are appended to args.getListGroupColumns(). Every index computed here therefore
     * refers to the list as already changed by earlier inserts, so the order of the steps below
     * matters.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // nodeId is compared with the markers "notjoin" and "alreadyjoin". When it is numeric, it
        // is parsed as a review-group id that restricts the questionnaire and tool columns to that
        // group.
        String nodeId = (String) parameter.getCustomParam("nodeId");
        String openPage = (String) parameter.getCustomParam("openKey");
        // 没有选择节点时不显示动态列
        if (HRStringUtils.isEmpty(nodeId) || HRStringUtils.equals(nodeId, "notjoin")
                || HRStringUtils.equals(openPage, "oatr_reviewgroup")
                || HRStringUtils.equals(openPage, "oatr_colreviewgroup")) {
            // Returning here leaves the metadata columns untouched, including the questionnaire
            // group and the joinreviewobj control.
            return;
        }
        List<IListColumn> columns = args.getListColumns();
        // The joinreviewobj control is hidden only on the path that builds dynamic columns.
        this.getView().setVisible(false, "joinreviewobj");
        List<Long> reviewGroups = (List<Long>) parameter.getCustomParam("groupId");
        Long activityId = (Long) parameter.getCustomParam("activityId");
        // 创建最终结果动态分组
        ListColumnGroup finalListColumnGroup = getListColumnGroup(args, "calibratefinal");
        // 创建校准后映射动态分组
        ListColumnGroup afterListColumnGroup = getListColumnGroup(args, "calibrateresult");
        // 创建校准前映射动态分组
        ListColumnGroup beforeListColumnGroup = getListColumnGroup(args, "calibrateresultbefore");

        // Only the listed fields are loaded, so any field that the column logic below starts to
        // read must also be added to this select string.
        DynamicObject activity = reviewActivityService.queryOne(
                "activitystatus," +
                        "talentmapentry.xaxisdim," +
                        "talentmapentry.yaxisdim," +
                        "dimesionentry.reviewdimension," +
                        "dimesionentry.evaluationscheme," +
                        "dimesionentry.dimevaluation", activityId);
        DynamicObjectCollection dimensionEntry = activity.getDynamicObjectCollection("dimesionentry");

        // Each map starts with both captions equal to the dimension name and is keyed by the
        // dimension entry's primary key; the extension service may replace either caption.
        List<Map<String, String>> nameList = new ArrayList<>(dimensionEntry.size());
        for (DynamicObject dimObj : dimensionEntry) {
            Map<String, String> dimNameMap = new HashMap<>(3);
            dimNameMap.put("dimId", dimObj.getPkValue().toString());
            dimNameMap.put("transformColumnName", dimObj.getString("reviewdimension.name"));
            dimNameMap.put("originalColumnName", dimObj.getString("reviewdimension.name"));
            nameList.add(dimNameMap);
        }

        Map<String, Object> extendArgs = getExtendServiceData(nameList);
        // The unboxing cast relies on getExtendServiceData always putting a Boolean under this
        // key.
        boolean isShowOriginalColumn = (boolean) extendArgs.get("isShowOriginalColumn");
        List<Map<String, String>> dimNameList = (List<Map<String, String>>) extendArgs.get("dimNameList");
        //获取维度对应的转换字段名称及原始字段名称
        Map<String, Map<String, String>> dimNameMap = dimNameList.stream().collect(Collectors.toMap(
                nameMap1 -> nameMap1.get("dimId") != null ? nameMap1.get("dimId") : "dimId", nameMap1 -> nameMap1,
                (v1, v2) -> v2));
        // Insertion anchor: the position of the errormsg column, or the last index when there is
        // none. Columns are inserted at this index plus at least one, so they land right after
        // errormsg or are appended at the end.
        int createColumnIndex = getErrorMsgColumnIndex(args);
        // Dimension and evaluation columns are built only when the activity has talent-map
        // entries. Without them the dimension loop further down is skipped as well.
        if (!CollectionUtils.isEmpty(activity.getDynamicObjectCollection("talentmapentry"))) {
            DynamicObjectCollection talentMapEntries = activity.getDynamicObjectCollection("talentmapentry");
            for (DynamicObject mapEntry : talentMapEntries) {
                DynamicObject xDimension = mapEntry.getDynamicObject("xaxisdim");
                DynamicObject yDimension = mapEntry.getDynamicObject("yaxisdim");
                // A talent-map entry missing either axis gets no placement columns.
                if (HRObjectUtils.isEmpty(xDimension) || HRObjectUtils.isEmpty(yDimension)) {
                    continue;
                }
                // 最终结果增加列
                int finalListSize = 0;
                String activityStatus = activity.getString("activitystatus");
                if (ActivityStatusEnum.END.getCode().equals(activityStatus)) {
                    DynamicTextListColumn finalListColumn = new DynamicTextListColumn();
                    finalListColumn.setParent(finalListColumnGroup);
                    finalListColumn.setParentViewKey(finalListColumnGroup.getKey());
                    finalListColumn.setKey(getMapFinalListKey(mapEntry));
                    // The final, after and before columns share one caption, the x and y dimension
                    // names followed by the placement text, and are told apart only by their
                    // groups.
                    String finalCaption = String.format(ResManager
                            .loadKDString("%1$s%2$s落位", "ReviewObjectDynamicColumnList_1",
                                    "tdc-oatr-formplugin", new Object[0]), HRDyObjectPropUtil.getName(xDimension),
                            HRDyObjectPropUtil.getName(yDimension));
                    finalListColumn.setCaption(new LocaleString(finalCaption));
                    finalListColumnGroup.getItems().add(finalListColumn);
                    finalListSize = finalListColumnGroup.getItems().size();
                    int finalIndex = createColumnIndex + finalListSize;
                    // Offsets add each group's current item count, which keeps each kind
                    // contiguous. Example with errormsg at 5, empty groups and an ended activity:
                    // entry 1 puts fi at 6, af at 7 and be at 8. Entry 2 puts fi at 7 (pushing af1
                    // to 8 and be1 to 9), af at 9 (be1 moves to 10) and be at 11.
                    columns.add(finalIndex, finalListColumn);
                }
                // 校准后映射增加列矩阵映射结果关键字段+结果名称
                DynamicTextListColumn mapAfterListColumn = new DynamicTextListColumn();
                mapAfterListColumn.setParent(afterListColumnGroup);
                mapAfterListColumn.setParentViewKey(afterListColumnGroup.getKey());
                // The key is af_ plus the talent-map entry id. A cell shows a value only if the
                // provider's af_ plus entryentity_map.mapkey produces exactly this text.
                mapAfterListColumn.setKey(getMapAfterListKey(mapEntry));
                String caption = String.format(ResManager.loadKDString("%1$s%2$s落位", "ReviewObjectDynamicColumnList_1",
                                "tdc-oatr-formplugin", new Object[0]), HRDyObjectPropUtil.getName(xDimension),
                        HRDyObjectPropUtil.getName(yDimension));
                mapAfterListColumn.setCaption(new LocaleString(caption));
                afterListColumnGroup.getItems().add(mapAfterListColumn);
                int afterListSize = afterListColumnGroup.getItems().size();
                int afterIndex = createColumnIndex + finalListSize + afterListSize;
                columns.add(afterIndex, mapAfterListColumn);

                // 校准前映射增加列
                DynamicTextListColumn mapBeforeListColumn = new DynamicTextListColumn();
                mapBeforeListColumn.setParent(beforeListColumnGroup);
                mapBeforeListColumn.setParentViewKey(beforeListColumnGroup.getKey());
                mapBeforeListColumn.setKey(getMapBeforeListKey(mapEntry));
                String beforeCaption = String.format(ResManager
                                .loadKDString("%1$s%2$s落位", "ReviewObjectDynamicColumnList_1",
                                        "tdc-oatr-formplugin", new Object[0]), HRDyObjectPropUtil.getName(xDimension),
                        HRDyObjectPropUtil.getName(yDimension));
                mapBeforeListColumn.setCaption(new LocaleString(beforeCaption));
                beforeListColumnGroup.getItems().add(mapBeforeListColumn);
                int beforeListSize = beforeListColumnGroup.getItems().size();
                int beforeIndex = createColumnIndex + finalListSize + afterListSize + beforeListSize;
                columns.add(beforeIndex, mapBeforeListColumn);
            }
            // Dimension columns start right after the last placement column. Each insert below
            // pre-increments evalIndex, so the columns follow one another in dimension and item
            // order.
            int evalIndex = createColumnIndex + finalListColumnGroup.getItems().size() +
                    afterListColumnGroup.getItems().size() + beforeListColumnGroup.getItems().size();
            for (DynamicObject entry : dimensionEntry) {
                long dimensionId = entry.getLong("reviewdimension.id");
                String dimensionName = entry.getString("reviewdimension.name");
                // 动态分组
                ListColumnGroup dimensionColumnGroup =
                        new ListColumnGroup();
                // One group per dimension, keyed dimgroup plus the dimension id and shown or
                // hidden together with the before-placement group.
                dimensionColumnGroup.setKey("dimgroup" + dimensionId);
                dimensionColumnGroup.setName(new LocaleString(dimensionName));
                dimensionColumnGroup.setParentViewKey("gridview");
                dimensionColumnGroup.setVisible(beforeListColumnGroup.getVisible());
                args.getListGroupColumns().add(dimensionColumnGroup);
                // 创建总分列
                DynamicTextListColumn dimDynamicTextListColumn = new DynamicTextListColumn();
                dimDynamicTextListColumn.setParent(dimensionColumnGroup);
                dimDynamicTextListColumn.setParentViewKey(dimensionColumnGroup.getKey());
                // The key dim_ plus the dimension id must match the provider's dim_ plus
                // dimension.id for the cell to receive a value.
                dimDynamicTextListColumn.setKey(getDimensionListKey(entry));
                String columnDimName =
                        ResManager.loadKDString("总分", "ReviewObjectDynamicColumnList_4",
                                "tdc-oatr-formplugin", new Object[0]);
                dimDynamicTextListColumn.setCaption(new LocaleString(columnDimName));
                // When the extension asks for original values, the total column takes the
                // transformed caption, and a second column keyed with the orig prefix shows the
                // original value.
                if (isShowOriginalColumn) {
                    Map<String, String> nameMap = dimNameMap.get(entry.getPkValue().toString());
                    if (nameMap != null && nameMap.get("transformColumnName") != null) {
                        dimDynamicTextListColumn.setCaption(new LocaleString(nameMap.get("transformColumnName")));
                    }
                }
                dimensionColumnGroup.getItems().add(dimDynamicTextListColumn);
                // Pre-increment places this column directly after the previously inserted dynamic
                // column.
                columns.add(++evalIndex, dimDynamicTextListColumn);
                if (isShowOriginalColumn) {
                    DynamicTextListColumn scoreDimColumn = new DynamicTextListColumn();
                    scoreDimColumn.setParent(dimensionColumnGroup);
                    scoreDimColumn.setParentViewKey(dimensionColumnGroup.getKey());
                    // The key becomes origdim_ plus the id; packageData still formats it because
                    // the key contains dim_.
                    scoreDimColumn.setKey("orig" + getDimensionListKey(entry));
                    Map<String, String> nameMap = dimNameMap.get(entry.getPkValue().toString());
                    if (nameMap != null && nameMap.get("originalColumnName") != null) {
                        scoreDimColumn.setCaption(new LocaleString(nameMap.get("originalColumnName")));
                    } else {
                        // Falls back to the plain dimension name when the extension left no
                        // original caption for this entry.
                        scoreDimColumn.setCaption(new LocaleString(entry.getString("reviewdimension.name")));
                    }
                    dimensionColumnGroup.getItems().add(scoreDimColumn);
                    columns.add(++evalIndex, scoreDimColumn);
                }

                // One column per evaluation item, keyed eval_dimensionId_itemId to match the
                // provider's evaldim.id and dimevalitem.id pair. Empty base-data references are
                // skipped.
                DynamicObjectCollection dimEvaluationObjs = entry.getDynamicObjectCollection("dimevaluation");
                for (DynamicObject dimEvaluationEntry : dimEvaluationObjs) {
                    DynamicObject dimEvaluation = dimEvaluationEntry.getDynamicObject("fbasedataid");
                    if (dimEvaluation == null) {
                        continue;
                    }
                    DynamicTextListColumn itemDynamicTextListColumn = new DynamicTextListColumn();
                    itemDynamicTextListColumn.setParent(dimensionColumnGroup);
                    itemDynamicTextListColumn.setParentViewKey(dimensionColumnGroup.getKey());
                    long evalId = dimEvaluation.getLong("id");
                    String evalName = dimEvaluation.getString("name");
                    itemDynamicTextListColumn.setKey(getEvaluationListKey(dimensionId, evalId));
                    itemDynamicTextListColumn.setCaption(new LocaleString(evalName));
                    dimensionColumnGroup.getItems().add(itemDynamicTextListColumn);
                    columns.add(++evalIndex, itemDynamicTextListColumn);
                }
            }
        }

        //关联问卷列
        ListColumnGroup questionColumnGroup =
                args.getListGroupColumns().stream().filter(columnsGroup -> HRStringUtils.equals(columnsGroup.getKey()
                        , "associateeval")).findFirst().orElseGet(ListColumnGroup::new);
        //查询校准工具
        DynamicObject reviewTool = toolQueryService.getReviewToolByActivityId(activityId);
        // Without a review tool, all questionnaire columns and their group are dropped. The method
        // then returns before any outer-tool column is built or any tool name is cached.
        if (reviewTool == null) {
            //移除问卷列
            if (HRCollUtil.isNotEmpty(questionColumnGroup.getItems())) {
                // Items are cast to ListColumn to read their field keys; grid columns carrying
                // those keys are then removed.
                List<String> itemKeys = questionColumnGroup.getItems().stream().map(item -> ((ListColumn) item)
                        .getListFieldKey()).collect(Collectors.toList());
                columns.removeIf(column -> itemKeys.contains(column.getListFieldKey()));
                args.getListGroupColumns().remove(questionColumnGroup);
            }
            return;
        }
        DynamicObjectCollection entryEntityInnerTools = reviewTool.getDynamicObjectCollection("entryentity_inner");
        // Three branches follow. No inner tools removes every questionnaire column and the group;
        // inner tools with a non-empty group prune column by questionnaire; an empty group is
        // simply dropped.
        if (HRCollUtil.isEmpty(entryEntityInnerTools)) {
            //移除添加好的问卷列
            List<String> itemKeys = questionColumnGroup.getItems().stream().map(item -> ((ListColumn) item).getListFieldKey()).collect(Collectors.toList());
            columns.removeIf(column -> itemKeys.contains(column.getListFieldKey()));
            args.getListGroupColumns().remove(questionColumnGroup);
        } else if (HRCollUtil.isNotEmpty(questionColumnGroup.getItems())) {
            for (DynamicObject innerTool : entryEntityInnerTools) {
                DynamicObjectCollection innerReviewGroups =
                        innerTool.getDynamicObjectCollection("inner_reviewgroup");
                String quesNumber = innerTool.getString("questionnaire.number");
                // An inner tool bound to no review group hides its questionnaire column.
                if (HRCollUtil.isEmpty(innerReviewGroups)) {
                    removeQuestionColumn(columns, questionColumnGroup, quesNumber);
                    continue;
                }
                List<Long> innerGroupIds =
                        innerReviewGroups.stream().map(groupEntry -> groupEntry.getLong("fbasedataid.id"))
                                .collect(Collectors.toList());
                //未选择节点，已加入节点  全节点
                if (!HRStringUtils.equals("alreadyjoin", nodeId) && StringUtils.isNumericString(nodeId) && !innerGroupIds.contains(Long.valueOf(nodeId))) {
                    removeQuestionColumn(columns, questionColumnGroup, quesNumber);
                }
            }
            // Drops the group once pruning has left it with no items.
            if (HRCollUtil.isEmpty(questionColumnGroup.getItems())) {
                args.getListGroupColumns().remove(questionColumnGroup);
            }
        } else {
            List<String> itemKeys = questionColumnGroup.getItems().stream().map(item -> ((ListColumn) item).getListFieldKey()).collect(Collectors.toList());
            columns.removeIf(column -> itemKeys.contains(column.getListFieldKey()));
            args.getListGroupColumns().remove(questionColumnGroup);
        }
        //关联工具列
        DynamicObjectCollection entryEntityOuterTools = reviewTool.getDynamicObjectCollection("entryentity_outer");
        //缓存校准组与对应的校准工具map key-组id
        this.cacheOuterToolName(entryEntityOuterTools);
        List<String> createToolTypeColumnKeys = new ArrayList<>(entryEntityOuterTools.size());
        if (HRCollUtil.isNotEmpty(entryEntityOuterTools)) {
            // Tool columns go right after superiorquestionnum, or at the end when that column is
            // absent or was removed above.
            int toolIndex = getSuperiorQuestionIndex(args);
            ListColumnGroup outerToolColumnGroup = new ListColumnGroup();
            outerToolColumnGroup.setKey("outertoolgroup");
            String columnGroupName = ResManager.loadKDString("关联工具", "ReviewObjectDynamicColumnList_3",
                    "tdc-oatr-formplugin", new Object[0]);
            outerToolColumnGroup.setName(new LocaleString(columnGroupName));
            outerToolColumnGroup.setParentViewKey("gridview");
            outerToolColumnGroup.setVisible(beforeListColumnGroup.getVisible());
            for (DynamicObject toolEntry : entryEntityOuterTools) {
                DynamicObjectCollection outerReviewGroups =
                        toolEntry.getDynamicObjectCollection("outer_reviewgroup");
                if (HRCollUtil.isEmpty(outerReviewGroups)) {
                    continue;
                }
                List<Long> groupIds =
                        outerReviewGroups.stream().map(groupEntry -> groupEntry.getLong("fbasedataid.id"))
                                .collect(Collectors.toList());
                //未选择节点，已加入节点  全节点
                if (!HRStringUtils.equals("alreadyjoin", nodeId) && StringUtils.isNumericString(nodeId) && !groupIds.contains(Long.valueOf(nodeId))) {
                    continue;
                }
                DynamicObject outerTool = toolEntry.getDynamicObject("outer_tool");
                if (outerTool == null) {
                    continue;
                }
                //工具类型
                String toolTypeNumber = outerTool.getString("tooltype");
                // A tool without a type is filed under "30", the same default that
                // cacheOuterToolName uses, so its names land in the same tooltype_ column.
                if (HRStringUtils.isEmpty(toolTypeNumber)) {
                    //默认工具类型
                    toolTypeNumber = "30";
                }
                // The caption comes from the tooltype combo property of the tool's own entity
                // type, looked up by the stored type value.
                ComboProp toolTypeProp = (ComboProp) outerTool.getDataEntityType().getProperties().get("tooltype");
                String toolKey = "tooltype_" + toolTypeNumber;
                String toolTypeName = toolTypeProp.getItemByName(toolTypeNumber);
                // Only one column is created per tool type. A later tool of the same type reuses
                // that column, whose cell lists every cached name.
                if (createToolTypeColumnKeys.contains(toolKey)) {
                    continue;
                }
                DynamicTextListColumn itemDynamicTextListColumn = new DynamicTextListColumn();
                itemDynamicTextListColumn.setParent(outerToolColumnGroup);
                itemDynamicTextListColumn.setParentViewKey(outerToolColumnGroup.getKey());
                itemDynamicTextListColumn.setKey(toolKey);
                itemDynamicTextListColumn.setCaption(new LocaleString(toolTypeName));
                outerToolColumnGroup.getItems().add(itemDynamicTextListColumn);
                // Pre-increment places the tool columns one after another following the anchor.
                columns.add(++toolIndex, itemDynamicTextListColumn);
                createToolTypeColumnKeys.add(toolKey);
            }
            // The group is registered only when at least one column survived the filters.
            if (HRCollUtil.isNotEmpty(outerToolColumnGroup.getItems())) {
                args.getListGroupColumns().add(outerToolColumnGroup);
            }
        }
    }

    /**
     * Returns the metadata group with this key when present. Otherwise it returns a new group that
     * is not added to args, while columns parented to it are still inserted into the column list.
     */
    private ListColumnGroup getListColumnGroup(BeforeCreateListColumnsArgs args, String groupKey) {
        Optional<ListColumnGroup> calibrateResultGroupOptional =
                args.getListGroupColumns().stream().filter(listColumnGroup -> listColumnGroup.getKey().equals(groupKey))
                        .findFirst();
        ListColumnGroup afterListColumnGroup = new ListColumnGroup();
        afterListColumnGroup.setKey(groupKey);
        if (calibrateResultGroupOptional.isPresent()) {
            afterListColumnGroup = calibrateResultGroupOptional.get();
        }
        return afterListColumnGroup;
    }

    /**
     * 缓存关联工具名称到页面缓存，
     * 结构：校准组id -> (工具类型 -> 工具名称列表)
     *
     * @param entryEntityOuterTools 关联工具分录
     */
    private void cacheOuterToolName(DynamicObjectCollection entryEntityOuterTools) {
        if (HRCollUtil.isEmpty(entryEntityOuterTools)) {
            return;
        }
        //缓存节点为key关联工具map
        Map<String, Map<String, List<String>>> outerToolNameMap = new HashMap<>(16);
        for (DynamicObject toolEntry : entryEntityOuterTools) {
            DynamicObjectCollection outerReviewGroups =
                    toolEntry.getDynamicObjectCollection("outer_reviewgroup");
            if (HRCollUtil.isEmpty(outerReviewGroups)) {
                continue;
            }
            //工具
            DynamicObject outerTool = toolEntry.getDynamicObject("outer_tool");
            if (outerTool == null) {
                continue;
            }
            String outerToolName = outerTool.getString("name");
            //工具类型
            String toolTypeNumber = outerTool.getString("tooltype");
            if (HRStringUtils.isEmpty(toolTypeNumber)) {
                //默认工具类型
                toolTypeNumber = "30";
            }
            List<Long> groupIds =
                    outerReviewGroups.stream().map(groupEntry -> groupEntry.getLong("fbasedataid.id"))
                            .collect(Collectors.toList());
            for (Long groupId : groupIds) {
                Map<String, List<String>> toolNameMap = outerToolNameMap.get(String.valueOf(groupId));
                if (toolNameMap == null) {
                    toolNameMap = new HashMap<>(16);
                }
                List<String> nameList = toolNameMap.get(toolTypeNumber);
                if (HRCollUtil.isEmpty(nameList)) {
                    nameList = new ArrayList<>(10);
                }
                // Names accumulate in entry order, so two tools of one type in the same group give
                // a two-element list.
                nameList.add(outerToolName);
                toolNameMap.put(toolTypeNumber, nameList);
                outerToolNameMap.put(String.valueOf(groupId), toolNameMap);
            }
        }
        // Nothing is written when no tool entry qualifies.
        if (!outerToolNameMap.isEmpty()) {
            this.getPageCache().put("groupToolNameMap", SerializationUtils.toJsonString(outerToolNameMap));
        }
    }

    /**
     * Maps the two questionnaire numbers to their columns and removes both the grid column and the
     * group item; any other number changes nothing.
     */
    private void removeQuestionColumn(List<IListColumn> columns, ListColumnGroup questionColumnGroup,
                                      String quesNumber) {
        if (HRStringUtils.equals(quesNumber, "1010_S")) {
            columns.removeIf(column -> HRStringUtils.equals(column.getListFieldKey(),
                    "empquestionnum"));
            questionColumnGroup.getItems().removeIf(control -> HRStringUtils
                    .equals(control.getKey(), "empquestionnum"));
        } else if (HRStringUtils.equals(quesNumber, "1020_S")) {
            columns.removeIf(column -> HRStringUtils.equals(column.getListFieldKey(),
                    "superiorquestionnum"));
            questionColumnGroup.getItems().removeIf(control -> HRStringUtils
                    .equals(control.getKey(), "superiorquestionnum"));
        }
    }

    /**
     * 获取扩展接口数据
     */
    private Map<String, Object> getExtendServiceData(List<Map<String, String>> nameList) {
        Map<String, Object> extendArgs = new HashMap<>(16);
        extendArgs.put("isShowOriginalColumn", false);
        extendArgs.put("isEnableDimValueValidator", true);
        extendArgs.put("dimNameList", nameList);

        // 调用扩展接口
        HRPluginProxy<IDimensionOriginalValueExtendService> pluginProxy =
                HRPlugInProxyFactory.create(
                        null,
                        IDimensionOriginalValueExtendService.class,
                        IDimensionOriginalValueExtendService.class.getName(),
                        null
                );

        // The callback returns null because only its side effects on extendArgs are used.
        pluginProxy.callReplaceIfPresent(service -> {
            IDimensionOriginalValueExtendService plugin = (IDimensionOriginalValueExtendService) service;
            if (plugin != null) {
                boolean showOriginalColumn = plugin.isShowOriginalColumn();
                boolean enableValidator = plugin.isEnableDimValueValidator();
                // The same list object is handed to the extension and stored back, so in-place
                // edits to its maps become the captions used for the dimension columns.
                plugin.setColumnName(nameList);
                extendArgs.put("isShowOriginalColumn", showOriginalColumn);
                extendArgs.put("isEnableDimValueValidator", enableValidator);
                extendArgs.put("dimNameList", nameList);
            }
            return null;
        });
        return extendArgs;
    }

    /**
     * Key scheme: fi_, af_ and be_ plus the talent-map entry id; dim_ plus the dimension id; eval_
     * plus the dimension and item ids. Each key must equal the one the data provider builds from
     * the review-object entries.
     */
    private String getMapFinalListKey(DynamicObject entry) {
        return "fi_" + entry.getString("id");
    }

    private String getMapAfterListKey(DynamicObject entry) {
        return "af_" + entry.getString("id");
    }

    private String getMapBeforeListKey(DynamicObject mapEntry) {
        return "be_" + mapEntry.getString("id");
    }

    private String getDimensionListKey(DynamicObject entry) {
        return "dim_" + entry.getLong("reviewdimension.id");
    }

    private String getEvaluationListKey(Long dimId, Long evalItemId) {
        return "eval_" + dimId + "_" + evalItemId;
    }

    /**
     * Swaps in the provider that attaches the dynamic values to each fetched page.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        ReviewObjectListDataProvider listDataProvider = new ReviewObjectListDataProvider(this);
        args.setListDataProvider(listDataProvider);
    }

    /**
     * Runs per cell. For dynamic-column keys it shows the row property of the same name as text,
     * and does nothing when the row has no such property.
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String nodeId = (String) parameter.getCustomParam("nodeId");
        // Rows under "notjoin" get no dynamic values, which matches the provider's behaviour.
        if (HRStringUtils.equals(nodeId, "notjoin")) {
            return;
        }
        AbstractColumnDesc abstractColumnDesc = (AbstractColumnDesc) evt.getSource();
        String key = abstractColumnDesc.getFieldKey();
        // Matching is by substring, so origdim_ keys are covered by dim_.
        if (key.contains("dim_") || key.contains("af_") || key.contains("be_") || key.contains("eval_") ||
                key.contains("tooltype_") || key.contains("fi_")) {
            DynamicObject rowData = evt.getRowData();
            if (rowData.getDataEntityType().getProperties().containsKey(key)) {
                evt.setFormatValue(rowData.getString(key));
            }
        }
    }

    /**
     * 获取异常提示字段下标
     */
    private int getErrorMsgColumnIndex(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        Optional<IListColumn> errorMsgOptional =
                listColumns.stream().filter(listColumn -> listColumn.getListFieldKey() != null &&
                        listColumn.getListFieldKey().equals("errormsg")).findFirst();
        int index = listColumns.indexOf(errorMsgOptional.orElseGet(ListColumn::new));
        if (index != -1) {
            return index;
        }
        return listColumns.size() - 1;
    }

    /**
     * 获取上级问卷字段下标
     */
    private int getSuperiorQuestionIndex(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        Optional<IListColumn> errorMsgOptional =
                listColumns.stream().filter(listColumn -> listColumn.getListFieldKey() != null &&
                        listColumn.getListFieldKey().equals("superiorquestionnum")).findFirst();
        int index = listColumns.indexOf(errorMsgOptional.orElseGet(ListColumn::new));
        if (index != -1) {
            return index;
        }
        return listColumns.size() - 1;
    }

    /**
     * Fetches the page through the standard provider, then loads the review-object entries for
     * those ids. It copies their values onto the page rows under the column keys built in
     * beforeCreateListColumns.
     */
    private static class ReviewObjectListDataProvider extends ListDataProvider {
        /**
         * Gives access to the view's form parameters and to the page cache written by
         * cacheOuterToolName.
         */
        private final AbstractFormPlugin plugin;

        public ReviewObjectListDataProvider(AbstractFormPlugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection pageData = super.getData(start, limit);
            // 未加入节点时不填充动态列数据
            FormShowParameter parameter = this.plugin.getView().getFormShowParameter();
            String nodeId = (String) parameter.getCustomParam("nodeId");
            if (HRStringUtils.equals(nodeId, "notjoin")) {
                return pageData;
            }
            // Rows are keyed by id; when an id repeats, the first row is kept.
            Map<Long, DynamicObject> pageDataMap = pageData.stream().collect(Collectors
                    .toMap(data -> data.getLong("id"), data -> data, (v1, v2) -> v1));
            String groupToolNameMapString = this.plugin.getPageCache().get("groupToolNameMap");
            Map<String, Map<String, List<String>>> outerToolNameMap;
            if (HRStringUtils.isNotEmpty(groupToolNameMapString)) {
                // The JSON round trip yields plain maps and lists keyed by group id strings; when
                // nothing was cached, an empty map makes every tool lookup miss.
                outerToolNameMap = SerializationUtils.fromJsonString(groupToolNameMapString, Map.class);
            } else {
                outerToolNameMap = new HashMap<>(16);
            }
            List<Long> ids = pageData.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
            QFilter idQFilter = new QFilter("id", "in", ids);
            // A single query covers the whole page; every dynamic value below comes from these
            // entries.
            DynamicObject[] reviewObjects = REVIEWOBJECT_HELPER
                    .query("entryentity_dimeval,entryentity_dimeval.evaldim,entryentity_dimeval" +
                                    ".dimevalitem,entryentity_dimeval.dimevalvalue," +
                                    "entryentity_mapbefore,entryentity_mapbefore.mapbeforekey," +
                                    "entryentity_mapbefore.mapbeforevalue,entryentity_dimension," +
                                    "entryentity_dimension.dimension,entryentity_dimension.dimensionvalue," +
                                    "entryentity_dimension.dimorigvalue,entryentity_map," +
                                    "entryentity_map.mapkey,entryentity_map.mapvalue,reviewgroup.id," +
                                    "errormsgentry.errormsgcontent,entryentity_mapres.mapkeyres," +
                                    "entryentity_mapres.mapvalueres",
                            new QFilter[]{idQFilter});
            Arrays.stream(reviewObjects).forEach(reviewObject -> {
                DynamicObject pageDataRow = pageDataMap.get(reviewObject.getLong("id"));
                DynamicObjectCollection evals = reviewObject.getDynamicObjectCollection("entryentity_dimeval");
                evals.forEach(eval -> {
                    String evaluationKey = getEvaluationValueKey(eval);
                    // Each value goes into a text property marked dbIgnore and registered on the
                    // row's type only when missing, so the same name is never registered twice.
                    if (!pageDataRow.getDataEntityType().getProperties().containsKey(evaluationKey)) {
                        TextProp prop = new TextProp();
                        prop.setName(evaluationKey);
                        prop.setDbIgnore(true);
                        pageDataRow.getDynamicObjectType().registerSimpleProperty(prop);
                    }
                    pageDataRow.set(evaluationKey, eval.getString("dimevalvalue"));
                });
                // The final placement values come from entryentity_mapres and are written under
                // fi_ keys.
                DynamicObjectCollection finalMaps = reviewObject.getDynamicObjectCollection("entryentity_mapres");
                finalMaps.forEach(map -> {
                    String mapFinalValueKey = getMapFinalValueKey(map);
                    if (!pageDataRow.getDataEntityType().getProperties().containsKey(mapFinalValueKey)) {
                        TextProp prop = new TextProp();
                        prop.setName(mapFinalValueKey);
                        prop.setDbIgnore(true);
                        pageDataRow.getDynamicObjectType().registerSimpleProperty(prop);
                    }
                    pageDataRow.set(mapFinalValueKey, map.getString("mapvalueres"));
                });
                // The values after calibration come from entryentity_map (af_ keys); the values
                // before calibration come from entryentity_mapbefore (be_ keys).
                DynamicObjectCollection maps = reviewObject.getDynamicObjectCollection("entryentity_map");
                maps.forEach(map -> {
                    String mapAfterValueKey = getMapAfterValueKey(map);
                    if (!pageDataRow.getDataEntityType().getProperties().containsKey(mapAfterValueKey)) {
                        TextProp prop = new TextProp();
                        prop.setName(mapAfterValueKey);
                        prop.setDbIgnore(true);
                        pageDataRow.getDynamicObjectType().registerSimpleProperty(prop);
                    }
                    pageDataRow.set(mapAfterValueKey, map.getString("mapvalue"));
                });
                DynamicObjectCollection beforeMaps = reviewObject.getDynamicObjectCollection("entryentity_mapbefore");
                beforeMaps.forEach(map -> {
                    String mapBeforeValueKey = getMapBeforeValueKey(map);
                    if (!pageDataRow.getDataEntityType().getProperties().containsKey(mapBeforeValueKey)) {
                        TextProp prop = new TextProp();
                        prop.setName(mapBeforeValueKey);
                        prop.setDbIgnore(true);
                        pageDataRow.getDynamicObjectType().registerSimpleProperty(prop);
                    }
                    pageDataRow.set(mapBeforeValueKey, map.getString("mapbeforevalue"));
                });
                DynamicObjectCollection dimensions = reviewObject.getDynamicObjectCollection("entryentity_dimension");
                dimensions.forEach(dimension -> {
                    String dimensionValueKey = getDimensionValueKey(dimension);
                    if (!pageDataRow.getDataEntityType().getProperties().containsKey(dimensionValueKey)) {
                        TextProp prop = new TextProp();
                        prop.setName(dimensionValueKey);
                        prop.setDbIgnore(true);
                        pageDataRow.getDynamicObjectType().registerSimpleProperty(prop);
                    }
                    // Each dimension entry yields two cells: the value under dim_id and the
                    // original value under origdim_id, read by the total and original columns.
                    pageDataRow.set(dimensionValueKey, dimension.getString("dimensionvalue"));
                    String dimensionValueScoreKey = "orig" + dimensionValueKey;
                    if (!pageDataRow.getDataEntityType().getProperties().containsKey(dimensionValueScoreKey)) {
                        TextProp prop = new TextProp();
                        prop.setName(dimensionValueScoreKey);
                        prop.setDbIgnore(true);
                        pageDataRow.getDynamicObjectType().registerSimpleProperty(prop);
                    }
                    pageDataRow.set(dimensionValueScoreKey, dimension.getString("dimorigvalue"));
                });
                DynamicObjectCollection exeInfos = reviewObject.getDynamicObjectCollection("errormsgentry");
                StringBuilder exeMsgBuilder = new StringBuilder();
                // Messages are joined with commas and the trailing comma is stripped, so contents
                // A and B give "A,B". With no entries, errormsg is left untouched.
                for (DynamicObject exeInfo : exeInfos) {
                    exeMsgBuilder.append(exeInfo.getString("errormsgcontent")).append(",");
                }
                String exeMsg = exeMsgBuilder.toString();
                if (HRStringUtils.isNotEmpty(exeMsg)) {
                    exeMsg = exeMsg.substring(0, exeMsg.length() - 1);
                    if (!pageDataRow.getDataEntityType().getProperties().containsKey("errormsg")) {
                        TextProp prop = new TextProp();
                        prop.setName("errormsg");
                        prop.setDbIgnore(true);
                        pageDataRow.getDynamicObjectType().registerSimpleProperty(prop);
                    }
                    pageDataRow.set("errormsg", exeMsg);
                }
                //校准工具
                long groupId = reviewObject.getLong("reviewgroup.id");
                Map<String, List<String>> nameMap = outerToolNameMap.get(String.valueOf(groupId));
                if (nameMap != null) {
                    for (Map.Entry<String, List<String>> nameEntry : nameMap.entrySet()) {
                        String key = nameEntry.getKey();
                        List<String> toolNameList = nameEntry.getValue();
                        String toolTypeKey = "tooltype_" + key;
                        if (!pageDataRow.getDataEntityType().getProperties().containsKey(toolTypeKey)) {
                            TextProp prop = new TextProp();
                            prop.setName(toolTypeKey);
                            prop.setDbIgnore(true);
                            pageDataRow.getDynamicObjectType().registerSimpleProperty(prop);
                        }
                        pageDataRow.set(toolTypeKey, String.join(",", toolNameList));
                    }
                }
            });
            return pageData;
        }

        /**
         * These value keys mirror the outer class's column keys; if the text differs, packageData
         * finds no property and the column stays empty.
         */
        private String getDimensionValueKey(DynamicObject dimension) {
            return "dim_" + dimension.getString("dimension.id");
        }

        private String getMapBeforeValueKey(DynamicObject map) {
            return "be_" + map.getString("mapbeforekey");
        }

        private String getMapAfterValueKey(DynamicObject map) {
            return "af_" + map.getString("mapkey");
        }

        private String getMapFinalValueKey(DynamicObject map) {
            return "fi_" + map.getString("mapkeyres");
        }

        private String getEvaluationValueKey(DynamicObject eval) {
            return "eval_" + eval.getString("evaldim.id") + "_" + eval.getString("dimevalitem.id");
        }
    }
}
