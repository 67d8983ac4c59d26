/*
 * Builds the list of online-calibration rows for one calibration session, with columns added at
 * run time for the activity's talent maps, review dimensions, questionnaires and outer tools.
 * setFilter limits rows to the session from the show parameters, and beforeCreateListColumns
 * inserts the extra columns into the column list in a fixed order. In list view the inner data
 * provider loads each page, registers text properties whose names equal those column keys, and
 * fills them from review objects. The page cache carries state between the steps: column creation
 * stores tool names per review group, and each page load stores question counts and
 * calibration-to-review-object ids. Clicks on a question count read those caches and open the
 * questionnaire list through the showquestion operation.
 */
package kd.tdc.oatr.formplugin.web.activity;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sdk.tdc.oatr.reviewobject.IDimensionOriginalValueExtendService;
import kd.tdc.oatr.bussiness.application.OnlineCalibrationApplicationService;
import kd.tdc.oatr.bussiness.queryservice.CalibrateSessionQueryService;
import kd.tdc.oatr.bussiness.queryservice.OnlineCalibrationQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewEmpEvalQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewObjectQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewSuperiorEvalQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewTalentMapQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewToolQueryService;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.tdcs.bussiness.ServiceFactory;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

/**
 * 在线校准 list
 */
public class OnlineCalibrationList extends HRDataBaseList {
    /**
     * Used only to log the parameter map sent to the talent portrait service.
     */
    private static final Log logger = LogFactory.getLog(OnlineCalibrationList.class);
	/**
	 * Each service is resolved once per plugin instance; the inner data provider uses these same
	 * fields through the enclosing instance.
	 */
	private final FormCommonService formCommonService = ServiceFactory.getService(FormCommonService.class);
	private final ReviewTalentMapQueryService talentMapQueryService = kd.tdc.oatr.bussiness.ServiceFactory.getService(ReviewTalentMapQueryService.class);
	private final ReviewToolQueryService toolQueryService = kd.tdc.oatr.bussiness.ServiceFactory.getService(ReviewToolQueryService.class);
	private final CalibrateSessionQueryService calSessionQueryService = kd.tdc.oatr.bussiness.ServiceFactory.getService(CalibrateSessionQueryService.class);
	private final OnlineCalibrationQueryService onlineCalibrationQueryService = kd.tdc.oatr.bussiness.ServiceFactory.getService(OnlineCalibrationQueryService.class);
	private final ReviewObjectQueryService reviewObjectQueryService = kd.tdc.oatr.bussiness.ServiceFactory.getService(ReviewObjectQueryService.class);
	private final ReviewEmpEvalQueryService reviewEmpEvalQueryService = kd.tdc.oatr.bussiness.ServiceFactory.getService(ReviewEmpEvalQueryService.class);
	private final ReviewSuperiorEvalQueryService reviewSuperiorEvalQueryService = kd.tdc.oatr.bussiness.ServiceFactory.getService(ReviewSuperiorEvalQueryService.class);
    private final OnlineCalibrationApplicationService calibrationApplicationService = kd.tdc.oatr.bussiness.ServiceFactory.getService(OnlineCalibrationApplicationService.class);

	/**
	 * Row property holding the joined review-object error messages; setErrorMsgEntry writes it and
	 * packageData formats it.
	 */
	private static final String LIST_FIELD_REVIEWOBJECT_ERRORMSG = "reviewobject.errormsg";
    private static final String LIST_FIELD_EMPQUESTION_NUM = "empquestionnum";
    private static final String LIST_FIELD_SUPERIOR_QUESTION_NUM = "superiorquestionnum";
    private static final String LIST_FIELD_PERSON_NAME = "person_name";
    private static final String LIST_COLUM_CALIBRATEBEFORE = "calibratebefore";
	private static final String LIST_COLUM_GROUP_CALIBRATERESULTBEFORE = "calibrateresultbefore";
	/**
	 * Prefix of the pre-calibration value columns: "be#dim<id>" for a dimension total and
	 * "be#map<entry id>" for a talent-map placement. packageData formats any column key that
	 * contains it.
	 */
	private static final String PREFIX_CALIBRATE_BEFORE = "be#";
	/**
	 * Prefix of the evaluation-item columns, built as "to#<dimension id>#<evaluation item id>" by
	 * getEvaluationListKey.
	 */
	private static final String PREFIX_OUTER_TOOL_EVALUATION = "to#";
    /**
     * Operation invoked from a question-count click; its option carries the two variables named
     * below through to afterDoOperation.
     */
    private static final String OP_SHOW_QUESTION = "showquestion";
    private static final String PARAM_REVIEW_OBJ_ID_STR = "reviewObjIdStr";
    private static final String PARAM_FIELD_NAME = "fieldName";
    /**
     * Page-cache keys for JSON maps of calibration id to question count, written on each page load
     * and read on click.
     */
    private static final String CACHE_EMP_QUESTION_NUM_INFO = "empQuestionNumInfo";
    private static final String CACHE_SUPERIOR_QUESTION_NUM_INFO = "superiorQuestionNumInfo";
    /**
     * Page-cache key for the JSON map of calibration id to review object id for the rows of the
     * current page.
     */
    private static final String CACHE_CALIBRATION_REVIEW_OBJ_ID_MAP = "calibrationReviewObjIdMap";
    private static final String TAB_LISTVIEW = "tablistview";
    private static final String KEY_TABAP= "tabap";

    /**
     * 设置过滤条件
     *
     * @param evt
     */
    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object calSessionIdObj = customParams.get("calSessionId");
        // With no session id the list shows nothing, because an "id in (empty list)" filter
        // matches no row.
        if (calSessionIdObj == null) {
            evt.getQFilters().add(new QFilter("id", QCP.in, new ArrayList<>(0)));
            return;
        }
        // The parameter must be numeric text, or parseLong throws NumberFormatException.
        long calSessionId = Long.parseLong(calSessionIdObj.toString());

        QFilter sessionFilter = new QFilter("calibratesession.id", QCP.equals, calSessionId);
        evt.getQFilters().add(sessionFilter);
        // Sorts rows by review group, then company, then administrative organisation, then person
        // number.
        evt.setOrderBy("reviewobject.reviewgroup.number asc,reviewobject.company.number asc,reviewobject.adminorg.number asc,person.number asc");
    }

    /**
     * 创建列
     *
     * @param args
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The order of the calls below matters: the talent-map columns go in first and are added
        // to the before-group, so the dimension columns, which start after that group's last item,
        // land behind them.
        super.beforeCreateListColumns(args);
        // 设置固定列
        this.setFixColumn(args);
        // 设置当前活动下人才盘点图名称
        this.setCurrentCalibrateSessionName(args);
        // 创建当前活动人才盘点图列
        DynamicObject activity = getActivity();
		// The activity is loaded once and shared by the two column builders; both do nothing when
		// it is null.
		createCalibrateResultBeforeColumns(args, activity);
		// 创建评估项动态列
        createReviewDimensionColumns(args, activity);
        // 创建外部测评动态列
        createReviewToolColumns(args);
    }

    /**
     * 创建外部测评动态列
     *
     * @param args beforeCreateListColumns对象
     */
    private void createReviewToolColumns(BeforeCreateListColumnsArgs args) {
        // 获取当前活动关联的测评工具，生成评估工具列
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object activityIdObj = customParams.get("activityId");
        // Without an activity id the question columns are left exactly as designed.
        if (activityIdObj == null) {
            return;
        }

        // When no "associateeval" group exists, a new group object that is not in the group list
        // is used instead, so removing it from that list later changes nothing.
        ListColumnGroup questionColumnGroup = args.getListGroupColumns()
                .stream()
                .filter(columnsGroup -> HRStringUtils.equals(columnsGroup.getKey(), "associateeval"))
                .findFirst().orElseGet(ListColumnGroup::new);
        List<IListColumn> columns = args.getListColumns();

        long activityId = Long.parseLong(activityIdObj.toString());
        DynamicObject reviewTool = this.toolQueryService.getReviewToolByActivityId(activityId);
        // No review tool for the activity: every column listed in the question group is taken out
        // of the column list, and the group itself is removed.
        if (reviewTool == null) {
            if (HRCollUtil.isNotEmpty(questionColumnGroup.getItems())) {
                // Each group item is cast to ListColumn to read its list field key, so the group
                // is expected to hold only ListColumn items.
                List<String> itemKeys = questionColumnGroup.getItems().stream().map(item -> ((ListColumn) item).getListFieldKey()).collect(Collectors.toList());
                columns.removeIf(column -> itemKeys.contains(column.getListFieldKey()));
                args.getListGroupColumns().remove(questionColumnGroup);
            }
            return;
        }

        // 处理enrtyenity_inner分录，确认关联问卷列是否创建
        DynamicObjectCollection entryEntityInnerTools = reviewTool.getDynamicObjectCollection("entryentity_inner");
        // Per-questionnaire pruning runs only when the tool has inner entries and the group has
        // items; in any other case all question columns and the group are dropped.
        if (HRCollUtil.isNotEmpty(entryEntityInnerTools) && HRCollUtil.isNotEmpty(questionColumnGroup.getItems())) {
            // 循环遍历，如果没有关联评估组且为对象问卷或上级问卷，则删除该列
            for (DynamicObject innerTool : entryEntityInnerTools) {
                DynamicObjectCollection innerReviewGroups = innerTool.getDynamicObjectCollection("inner_reviewgroup");
                String quesNumber = innerTool.getString("questionnaire.number");
                // An inner entry with no review groups drops its own column. Example: 1010_S with
                // groups and 1020_S without leaves empquestionnum and removes superiorquestionnum.
                if (HRCollUtil.isEmpty(innerReviewGroups)) {
                    removeQuestionColumn(columns, questionColumnGroup, quesNumber);
                }
            }
            // A group left with no items is removed so no empty group header is shown.
            if (HRCollUtil.isEmpty(questionColumnGroup.getItems())) {
                args.getListGroupColumns().remove(questionColumnGroup);
            }
        } else {
            List<String> itemKeys = questionColumnGroup.getItems().stream().map(item -> ((ListColumn) item).getListFieldKey()).collect(Collectors.toList());
            columns.removeIf(column -> itemKeys.contains(column.getListFieldKey()));
            args.getListGroupColumns().remove(questionColumnGroup);
        }

        DynamicObjectCollection entryEntityOuterTools = reviewTool.getDynamicObjectCollection("entryentity_outer");
        // 缓存评估组对应的测评工具名称
        cacheOuterToolName(entryEntityOuterTools);

        // 已生成的列key
        List<String> createToolTypeColumnKeys = new ArrayList<>(entryEntityOuterTools.size());
        if (HRCollUtil.isNotEmpty(entryEntityOuterTools)) {
            // 起始下标-依次新增列
            int toolIndex = this.getSuperiorQuestionIndex(args);

            ListColumnGroup outerToolColumnGroup = new ListColumnGroup();
            outerToolColumnGroup.setKey("outertoolgroup");
            String columnGroupName = ResManager.loadKDString("关联工具", "ReviewObjectDynamicColumnList_3",
                    "tdc-oatr-formplugin");
            outerToolColumnGroup.setName(new LocaleString(columnGroupName));
            outerToolColumnGroup.setParentViewKey("gridview");
            // 可见性与第一个列分组一致
            outerToolColumnGroup.setVisible(args.getListGroupColumns().get(0).getVisible());
            for (DynamicObject toolEntry : entryEntityOuterTools) {
                // 评估组
                DynamicObjectCollection outerReviewGroups = toolEntry.getDynamicObjectCollection("outer_reviewgroup");
                if (HRCollUtil.isEmpty(outerReviewGroups)) {
                    continue;
                }
                // 外部测评
                DynamicObject outerTool = toolEntry.getDynamicObject("outer_tool");
                if (outerTool == null) {
                    continue;
                }

                String toolTypeNumber = outerTool.getString("tooltype");
                if (HRStringUtils.isEmpty(toolTypeNumber)) {
                    // A blank tool type falls back to "30"; cacheOuterToolName uses the same
                    // fallback so its keys match the column keys built here.
                    toolTypeNumber = "30";
                }
                ComboProp toolTypeProp = (ComboProp) outerTool.getDataEntityType().getProperties().get("tooltype");
                // 添加不同的外部测评工具
                String toolKey = "tooltype_" + toolTypeNumber;
                // The caption is the display name of the combo item for this type, read from the
                // tool's "tooltype" property.
                String toolTypeName = toolTypeProp.getItemByName(toolTypeNumber);

                // 已创建过此类型的测评工具列
                if (createToolTypeColumnKeys.contains(toolKey)) {
                    continue;
                }
                // addNewDynamicTextColumn clamps the index to the list size, so an index past the
                // end appends the column.
                addNewDynamicTextColumn(columns, ++toolIndex, outerToolColumnGroup, toolKey, toolTypeName);

                createToolTypeColumnKeys.add(toolKey);
            }

            // The tool group is added only when at least one tool column was created.
            if (HRCollUtil.isNotEmpty(outerToolColumnGroup.getItems())) {
                args.getListGroupColumns().add(outerToolColumnGroup);
            }
        }
    }

    /**
     * 获取superiorquestionnum所在的下标
     *
     * @param args beforeCreateListColumns参数对象
     */
    private int getSuperiorQuestionIndex(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        // Looks for the column whose list field key is superiorquestionnum; columns with a null
        // key are skipped by the null check.
        Optional<IListColumn> errorMsgOptional = listColumns.stream()
                .filter(listColumn -> listColumn.getListFieldKey() != null
                        && listColumn.getListFieldKey().equals(LIST_FIELD_SUPERIOR_QUESTION_NUM))
                .findFirst();
        // When no such column exists, a fresh ListColumn is looked up instead; if indexOf returns
        // -1 the fallback below is used.
        int index = listColumns.indexOf(errorMsgOptional.orElseGet(ListColumn::new));
        if (index != -1) {
            return index;
        }
        // Fallback is the last index. Example: with 20 columns this returns 19, so the first
        // pre-incremented insert lands at 20, at the end.
        return listColumns.size() - 1;
    }

    /**
     * 缓存测评工具分组标识+类型=>测评工具名称[]；分组标识：[评估组]
     *
     * @param entryEntityOuterTools 外部测评分录
     */
    private void cacheOuterToolName(DynamicObjectCollection entryEntityOuterTools) {
        // Builds review-group id → tool type → tool names. Example: tool A of type 10 for groups 1
        // and 2, and tool B of type 10 for group 1, give {"1":{"10":["A","B"]},"2":{"10":["A"]}}.
        // Group ids are string keys so the same lookups work after the JSON round trip in getData.
        if (HRCollUtil.isEmpty(entryEntityOuterTools)) {
            return;
        }
        // 测评工具名称缓存对象 key：group_id+类型
        Map<String, Map<String, List<String>>> outerToolNameMap = new HashMap<>(16);
        for (DynamicObject toolEntry : entryEntityOuterTools) {
            // 评估组
            DynamicObjectCollection outerReviewGroups = toolEntry.getDynamicObjectCollection("outer_reviewgroup");
            // Entries with no review group or no tool are skipped, the same as in
            // createReviewToolColumns, so cached types match the created columns.
            if (HRCollUtil.isEmpty(outerReviewGroups)) {
                continue;
            }
            // 外部测评
            DynamicObject outerTool = toolEntry.getDynamicObject("outer_tool");
            if (outerTool == null) {
                continue;
            }
            String outerToolName = outerTool.getString("name");
            String toolTypeNumber = outerTool.getString("tooltype");
            if (HRStringUtils.isEmpty(toolTypeNumber)) {
                toolTypeNumber = "30";
            }
            // Each multi-select entry holds its review group under fbasedataid; one tool is
            // recorded under every group it lists.
            List<Long> groupIds = outerReviewGroups.stream().map(groupEntry -> groupEntry.getLong("fbasedataid.id")).collect(Collectors.toList());
            for (Long groupId : groupIds) {
                // Gets or creates the nested map and list; putting them back each time keeps newly
                // created ones in the outer map.
                Map<String, List<String>> toolNameMap = outerToolNameMap.get(String.valueOf(groupId));
                if (toolNameMap == null) {
                    toolNameMap = new HashMap<>(16);
                }
                List<String> nameList = toolNameMap.get(toolTypeNumber);
                if (HRCollUtil.isEmpty(nameList)) {
                    nameList = new ArrayList<>(10);
                }
                nameList.add(outerToolName);
                toolNameMap.put(toolTypeNumber, nameList);

                outerToolNameMap.put(String.valueOf(groupId), toolNameMap);
            }
        }
        // Nothing is written when no usable entry exists; getData then works with an empty map.
        if (!outerToolNameMap.isEmpty()) {
            this.getPageCache().put("groupToolNameMap", SerializationUtils.toJsonString(outerToolNameMap));
        }
    }

    /**
     * 测评工具不需要对象问卷或者上级问卷时，删除对应的列
     *
     * @param columns            根据问卷编号获取特定的列
     * @param questionColumnGroup 有关联问卷的列，如果对应问卷编号没有关联评估组则删除
     * @param quesNumber         问卷编号:1010_S:对象问卷;1020_S:上级问卷;
     */
    private void removeQuestionColumn(List<IListColumn> columns, ListColumnGroup questionColumnGroup, String quesNumber) {
        // Removes the column from both the column list (by list field key) and the group items (by
        // control key) so the two stay consistent; questionnaire numbers other than these two are
        // ignored.
        if (HRStringUtils.equals(quesNumber, "1010_S")) {
            columns.removeIf(column -> HRStringUtils.equals(column.getListFieldKey(), LIST_FIELD_EMPQUESTION_NUM));
            questionColumnGroup.getItems().removeIf(control ->
                    HRStringUtils.equals(control.getKey(), LIST_FIELD_EMPQUESTION_NUM));
        } else if (HRStringUtils.equals(quesNumber, "1020_S")) {
            columns.removeIf(column -> HRStringUtils.equals(column.getListFieldKey(), LIST_FIELD_SUPERIOR_QUESTION_NUM));
            questionColumnGroup.getItems().removeIf(control ->
                    HRStringUtils.equals(control.getKey(), LIST_FIELD_SUPERIOR_QUESTION_NUM));
        }
    }

    /**
     * 修改列表数据过滤条件
     *
     * @param args
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The custom provider is used only when the page cache holds "listview" under currentView;
        // any other view uses the base provider and gets no dynamic values.
        String currentView = this.getPageCache().get("currentView");
        if (HRStringUtils.equals(currentView, "listview")) {
            // talentMapKey picks which talent map's value goes into the fixed calibratebefore
            // column, and calibrateStatus decides whether it is written at all.
            String talentMapKey = (String) this.getView().getFormShowParameter().getCustomParam("talentMapKey");
            String calibrateStatus = (String) this.getView().getFormShowParameter().getCustomParam("calibrateStatus");
            OnlineCalibrationListDataProvider onlineCalibrationListDataProvider = new OnlineCalibrationListDataProvider(talentMapKey, calibrateStatus, this);
            args.setListDataProvider(onlineCalibrationListDataProvider);
            return;
        }

        super.beforeCreateListDataProvider(args);
    }

    /**
     * 设置格式化值
     *
     * @param evt evt事件对象
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);

        // Dynamic values exist only in list view, matching the provider choice in
        // beforeCreateListDataProvider.
        String currentView = this.getPageCache().get("currentView");
        if (!HRStringUtils.equals(currentView, "listview")) {
            return;
        }

        AbstractColumnDesc abstractColumnDesc = (AbstractColumnDesc) evt.getSource();
        String key = abstractColumnDesc.getFieldKey();
        DataEntityPropertyCollection entityProperties = evt.getRowData().getDataEntityType().getProperties();

        // The error column's value is the joined message; the row type is checked first because
        // the property may be absent, and an empty message keeps the default display.
        if (key.contains(LIST_FIELD_REVIEWOBJECT_ERRORMSG)) {
            if (entityProperties.get(LIST_FIELD_REVIEWOBJECT_ERRORMSG) == null) {
                return;
            }
            String errorMsg = evt.getRowData().getString(LIST_FIELD_REVIEWOBJECT_ERRORMSG);
            if (HRStringUtils.isNotEmpty(errorMsg)) {
                evt.setFormatValue(errorMsg);
            }
            return;
        }

        // For dynamic columns the display is the raw string the data provider stored on the row;
        // rows whose type lacks that property keep the default value.
        if (key.contains(PREFIX_CALIBRATE_BEFORE)
                || key.contains(PREFIX_OUTER_TOOL_EVALUATION)
                || HRStringUtils.equals(key, LIST_FIELD_EMPQUESTION_NUM)
                || HRStringUtils.equals(key, LIST_FIELD_SUPERIOR_QUESTION_NUM)
                || key.contains("tooltype_")) {

            DynamicObject rowData = evt.getRowData();
            if (rowData.getDataEntityType().getProperties().containsKey(key)) {
                evt.setFormatValue(rowData.getString(key));
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The primary key of the clicked row is the online-calibration id, so its string form must
        // be numeric for parseLong.
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        Object primaryKeyValue = currentRow.getPrimaryKeyValue();
        long pkId = Long.parseLong(String.valueOf(primaryKeyValue));
        // Each handled field cancels the default link action and runs its own handler; the
        // superior branch has no return, but the later name check cannot also match.
        if (HRStringUtils.equals(fieldName, LIST_FIELD_EMPQUESTION_NUM)) {
            args.setCancel(true);
            clickEmpQuestionNum(fieldName, pkId);
            return;
        }
        if (HRStringUtils.equals(fieldName, LIST_FIELD_SUPERIOR_QUESTION_NUM)) {
            args.setCancel(true);
            clickSuperiorQuestionNum(fieldName, pkId);
        }
        if (HRStringUtils.equals(fieldName,LIST_FIELD_PERSON_NAME)){
            args.setCancel(true);
            // Opens the portrait for the focused row, which is looked up separately from the
            // clicked row's key.
            showPersonTalentPortrait();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Reacts only to a successful showquestion operation; the values chosen at click time come
        // back through the operation's option.
        if (HRStringUtils.equals(operateKey,OP_SHOW_QUESTION)){
            if (operationResult == null || !operationResult.isSuccess()) {
                return;
            }
            FormOperate source = (FormOperate) afterDoOperationEventArgs.getSource();
            showQuestionView(source);
        }
    }

    private void clickEmpQuestionNum(String fieldName, long pkId) {
        // The cached counts cover only the page most recently loaded by the data provider.
        String empQuestionNumInfoStr = (String) this.getPageCache().get(CACHE_EMP_QUESTION_NUM_INFO);
        clickQuestionNum(fieldName, pkId, empQuestionNumInfoStr);
    }

    private void clickSuperiorQuestionNum(String fieldName, long pkId) {
        String superiorQuestionNumInfoStr = (String) this.getPageCache().get(CACHE_SUPERIOR_QUESTION_NUM_INFO);
        clickQuestionNum(fieldName, pkId, superiorQuestionNumInfoStr);
    }

    private void clickQuestionNum(String fieldName, long pkId, String cacheQuestionStr) {
        // Nothing happens when no counts are cached, when the row has no count, or when the count
        // is "0", since there is no questionnaire to list.
        if (HRStringUtils.isEmpty(cacheQuestionStr)) {
            return;
        }
        Map<String, String> questionNumInfo = SerializationUtils.fromJsonString(cacheQuestionStr, Map.class);
        String value = questionNumInfo.get(String.valueOf(pkId));
        if (HRStringUtils.isEmpty(value)) {
            return;
        }
        if (HRStringUtils.equals(value, "0")) {
            return;
        }
        // Maps the calibration id to its review object id, from the page cache or from a one-row
        // query when the cache is empty.
        Map<String, String> calibrationReviewObjIdMap = getCalibrationReviewObjIdMap(pkId);
        String reviewObjIdStr = calibrationReviewObjIdMap.get(String.valueOf(pkId));
        if (HRStringUtils.isEmpty(reviewObjIdStr)) {
            return;
        }
        // The review object id and field name travel in the operation option so afterDoOperation
        // can open the right list after the operation succeeds.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue(PARAM_REVIEW_OBJ_ID_STR, reviewObjIdStr);
        operateOption.setVariableValue(PARAM_FIELD_NAME, fieldName);
        this.getView().invokeOperation(OP_SHOW_QUESTION, operateOption);
    }

    private void showPersonTalentPortrait() {
        // Sends employee id, person id and a scene number to the hrti service's showTalentPortrait
        // call.
        HashMap<String, Object> customParamMap = Maps.newHashMap();
        Object focusRowPkId = this.getFocusRowPkId();
        DynamicObject onlineCalibration = onlineCalibrationQueryService.getOnlineCalibration(Long.valueOf(focusRowPkId.toString()));
        customParamMap.put("employee",onlineCalibration.getLong("employee.id"));
        customParamMap.put("person",onlineCalibration.getLong("person.id"));
        customParamMap.put("sceneNumber","OATR_1010_S");
        logger.info("OnlineCalibrationList.talentportrait.customParamMap:{}",customParamMap);
        HRMServiceResult hrmServiceResult = (HRMServiceResult) HRMServiceHelper.invokeHRMPService("hrti","IHRTIService","showTalentPortrait",new Object[]{customParamMap});
        // On success the service returns a FormShowParameter that is shown as is; otherwise its
        // message is shown as an error notification.
        if (hrmServiceResult.isSuccess()){
            this.getView().showForm((FormShowParameter)hrmServiceResult.getReturnData());
        } else {
            this.getView().showErrorNotification(hrmServiceResult.getMessage());
        }

    }

    private void showQuestionView(FormOperate source) {
        OperateOption option = source.getOption();
        String fieldName = option.getVariableValue(PARAM_FIELD_NAME);
        String reviewObjIdStr = option.getVariableValue(PARAM_REVIEW_OBJ_ID_STR);
        // The field name picks the bill form: employee questionnaires for empquestionnum and
        // superior questionnaires for superiorquestionnum; both lists get the review object id as
        // a custom parameter.
        if (LIST_FIELD_EMPQUESTION_NUM.equals(fieldName)) {
            ListShowParameter showParameter = getQuestionListShowParameter(Long.parseLong(reviewObjIdStr));
            showParameter.setHasRight(true);
            showParameter.setBillFormId("oatr_employeeeval");
            this.getView().showForm(showParameter);
            return;
        }
        if (LIST_FIELD_SUPERIOR_QUESTION_NUM.equals(fieldName)) {
            ListShowParameter showParameter = getQuestionListShowParameter(Long.parseLong(reviewObjIdStr));
            showParameter.setHasRight(true);
            showParameter.setBillFormId("oatr_superioreval");
            this.getView().showForm(showParameter);
        }
    }

    private ListShowParameter getQuestionListShowParameter(long reviewObjId) {
        // Opens the generic bos_list form in a new main tab, passing the review object id as the
        // "reviewobject" custom parameter; the caller sets the bill form id.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setCustomParam("reviewobject", reviewObjId);
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }

    private void cacheCalibrationReviewObjIdMap(Map<String, String> calibrationReviewObjIdMap) {
        // Overwrites the previous entry, so the map covers only the rows of the latest page.
        this.getPageCache().put(CACHE_CALIBRATION_REVIEW_OBJ_ID_MAP, SerializationUtils.toJsonString(calibrationReviewObjIdMap));
    }

    private Map<String, String> getCalibrationReviewObjIdMap(long pkId) {
        Map<String, String> calibrationReviewObjIdMap = Maps.newHashMapWithExpectedSize(16);
        String onlineCalibrationIdMapStr = this.getPageCache().get(CACHE_CALIBRATION_REVIEW_OBJ_ID_MAP);
        // With no cached map a single query for this id builds a one-entry map, or an empty map
        // when nothing is found.
        if (HRStringUtils.isEmpty(onlineCalibrationIdMapStr)) {
            DynamicObject[] onlineCalibrations = onlineCalibrationQueryService.listOnlineCalibrationReviewObjId(Collections.singletonList(pkId));
            if (!HRArrayUtils.isEmpty(onlineCalibrations)) {
                DynamicObject calibration = onlineCalibrations[0];
                calibrationReviewObjIdMap.put(String.valueOf(pkId), String.valueOf(calibration.getLong("reviewobject.id")));
            }
            return calibrationReviewObjIdMap;
        } else {
            // With a cached map the whole map is returned and pkId is not consulted; a row missing
            // from it gives the caller no id, and the click does nothing.
            return SerializationUtils.fromJsonString(onlineCalibrationIdMapStr, Map.class);
        }
    }


    /**
     * 设置当前活动下人才盘点图名称
     *
     * @param args
     */
    private void setCurrentCalibrateSessionName(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        // 设置校准结果列
        // calibrateresult
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Sets two captions: the calibrateresult column gets the session name, and the
        // calibratebefore column gets a name passed in the show parameters.
        for (IListColumn listColumn : listColumns) {
            if ("calibrateresult".equals(listColumn.getListFieldKey())) {
                Object calSessionIdObj = customParams.get("calSessionId");
                // A missing session id returns from the whole method, so a calibratebefore column
                // after this one keeps its caption here.
                if (calSessionIdObj == null) {
                    return;
                }
                long calSessionId = Long.parseLong(calSessionIdObj.toString());
                DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(calSessionId);

                String loadKDString = ResManager.loadKDString("{0}落位", "ReviewOnlineCalibrationList_2", "tdc-oatr-formplugin");

                // MessageFormat puts the session name into the "{0}" placeholder of the localized
                // caption.
                String name = MessageFormat.format(loadKDString, HRDyObjectPropUtil.getName(calibrateSession));

                listColumn.setCaption(new LocaleString(name));
            }

            // 校准前-人才盘点项
            if (LIST_COLUM_CALIBRATEBEFORE.equals(listColumn.getListFieldKey())) {
                // A caller-supplied caption takes priority; addMapEntryColumn sets a caption only
                // when this parameter is missing or empty.
                Object columName = customParams.get("calibrateBeforeColumName");
                if (columName != null) {
                    listColumn.setCaption(new LocaleString(columName.toString()));
                }
            }

        }
    }

    /**
     * 创建当前活动人才盘点图列
     *
     * @param args
     * @param activity
     */
    private void createCalibrateResultBeforeColumns(BeforeCreateListColumnsArgs args, DynamicObject activity) {
        if (activity == null) {
            return;
        }

        List<IListColumn> listColumns = args.getListColumns();
        // 校准前分组
        ListColumnGroup calibrateResultBeforeGroup = getCablibrateBeforeListColumnGroup(args);
        // 获取最后一个下标
        int indexBegin = getBeforeGroupIndex(calibrateResultBeforeGroup, listColumns) + 1;

        // 添加列
        DynamicObjectCollection talentMapEntry = activity.getDynamicObjectCollection("talentmapentry");
        addMapEntryColumn(listColumns, indexBegin, calibrateResultBeforeGroup, talentMapEntry);
    }

    /**
     * 创建评估项动态列
     *
     * @param args
     * @param activity
     */
    private void createReviewDimensionColumns(BeforeCreateListColumnsArgs args, DynamicObject activity) {
        if (activity == null) {
            return;
        }

        DynamicObjectCollection dimensionEntry = activity.getDynamicObjectCollection("dimesionentry");

        //处理维度转换逻辑：扩展、原值、默认
        //拼接维度名
        int dimListSize = dimensionEntry.size();
        List<Map<String, String>> nameList = new ArrayList<>(dimListSize);
        for (DynamicObject dimObj : dimensionEntry) {
            Map<String, String> dimNameMap = new HashMap<>(3);
            dimNameMap.put("dimId", dimObj.getPkValue().toString());
            dimNameMap.put("transformColumnName", dimObj.getString("reviewdimension.name"));
            dimNameMap.put("originalColumnName", dimObj.getString("reviewdimension.name"));
            nameList.add(dimNameMap);
        }
        Map<String, Object> extendArgs = getExtendServiceData(nameList);
        // Only the original-column flag and the name list are read from the extension result here.
        boolean isShowOriginalColumn = (boolean) extendArgs.get("isShowOriginalColumn");
        List<Map<String, String>> dimNameList = (List<Map<String, String>>) extendArgs.get("dimNameList");
        // Indexes the name maps by dimId; a map without dimId falls under the literal key "dimId",
        // and for duplicate ids the later map wins.
        Map<String, Map<String, String>> dimNameMap = dimNameList.stream()
                .collect(Collectors.toMap(nameMap1 -> nameMap1.get("dimId") != null ? nameMap1.get("dimId") : "dimId",
                        nameMap1 -> nameMap1, (v1, v2) -> v2));

        List<IListColumn> listColumns = args.getListColumns();
        List<ListColumnGroup> listGroupColumns = args.getListGroupColumns();

        //校准前分组
        ListColumnGroup calibrateResultBeforeGroup = getCablibrateBeforeListColumnGroup(args);

        // 获得校准前分组的最后一个item的索引
        int dimBeginIndex = getBeforeGroupIndex(calibrateResultBeforeGroup, listColumns);

        // 动态生成评估项列
        for (DynamicObject entry : dimensionEntry) {
            // 评估项
            long dimensionId = entry.getLong("reviewdimension.id");
            String dimensionName = entry.getString("reviewdimension.name");
            // 维度列分组
            ListColumnGroup dimensionColumnGroup = new ListColumnGroup();
            dimensionColumnGroup.setKey("dimgroup" + dimensionId);
            dimensionColumnGroup.setName(new LocaleString(dimensionName));
            dimensionColumnGroup.setParentViewKey("gridview");
            // 可见性与第一个列分组一致
            dimensionColumnGroup.setVisible(listGroupColumns.get(0).getVisible());
            args.getListGroupColumns().add(dimensionColumnGroup);

            // 创建维度列-总分
            String columnDimName = ResManager.loadKDString("总分",
                    "OnlineCalibrationList_0",
                    "tdc-oatr-formplugin");
            // The caption is "总分" by default; only when original columns are shown does the
            // transformed name replace it, and that name defaults to the dimension name.
            if (isShowOriginalColumn) {
                Map<String, String> nameMap = dimNameMap.get(entry.getPkValue().toString());
                if (nameMap != null && nameMap.get("transformColumnName") != null) {
                    columnDimName = nameMap.get("transformColumnName");
                }
            }
            // The key "be#dim<id>" is the same property name setReviewDimensionAndEvaluation fills
            // with the dimension value.
            addNewDynamicTextColumn(listColumns, ++dimBeginIndex, dimensionColumnGroup,
                    getDimensionColumnKey(dimensionId), columnDimName);
            // 需要展示原值列时创建原评分列
            if (isShowOriginalColumn){
                // 创建维度列-总分-原评分
                String origDimTextColumKey = "orig" + getDimensionColumnKey(dimensionId);
                String origDimName = "";
                Map<String, String> nameMap = dimNameMap.get(entry.getPkValue().toString());
                if (nameMap != null && nameMap.get("originalColumnName") != null) {
                    origDimName = nameMap.get("originalColumnName");
                } else {
                    origDimName = entry.getString("reviewdimension.name");
                }
                addNewDynamicTextColumn(listColumns,  ++dimBeginIndex, dimensionColumnGroup,
                        origDimTextColumKey, origDimName);
            }


            // dimevaluation
            DynamicObjectCollection dimEvaluationObjs = entry.getDynamicObjectCollection("dimevaluation");
            // 评估项列
            for (DynamicObject dimEvaluationEntry : dimEvaluationObjs) {
                DynamicObject dimEvaluation = dimEvaluationEntry.getDynamicObject("fbasedataid");
                // Evaluation entries with empty base data are skipped; each other entry gets a
                // "to#<dimension id>#<item id>" column in the dimension's group.
                if (dimEvaluation == null) {
                    continue;
                }
                long evalId = dimEvaluation.getLong("id");
                String evalName = dimEvaluation.getString("name");
                addNewDynamicTextColumn(listColumns,
                        ++dimBeginIndex,
                        dimensionColumnGroup,
                        getEvaluationListKey(dimensionId, evalId),
                        evalName);
            }
        }

    }

    /**
     * Example: dimension 5 with evaluation item 7 gives "to#5#7", used both for the column and for
     * the row property.
     */
    private String getEvaluationListKey(Long dimId, Long evalItemId) {
        return PREFIX_OUTER_TOOL_EVALUATION + dimId + "#" + evalItemId;
    }

    /**
     * 获取当前活动
     * @return
     */
    private DynamicObject getActivity() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object activityIdObj = customParams.get("activityId");
        // Returns null when there is no activity id or the loaded activity is empty, and both
        // column builders skip their work.
        if (activityIdObj == null) {
            return null;
        }
        long activityId = Long.parseLong(activityIdObj.toString());

        // The activity is loaded with its review dimension and talent map entries.
        DynamicObject activity = talentMapQueryService.getReviewDimensionAndTalentMapActivity(activityId);
        if (HRObjectUtils.isEmpty(activity)) {
            return null;
        }
        return activity;
    }

    /**
     * Example: dimension 5 gives "be#dim5".
     */
    private static String getDimensionColumnKey(Long dimId) {
        return PREFIX_CALIBRATE_BEFORE + "dim" + dimId;
    }

    /**
     * 添加人才盘点图动态列
     *
     * @param listColumns
     * @param indexBegin
     * @param calibrateResultBeforeGroup
     * @param talentMapEntry
     */
    private void addMapEntryColumn(List<IListColumn> listColumns,
                                   int indexBegin,
                                   ListColumnGroup calibrateResultBeforeGroup,
                                   DynamicObjectCollection talentMapEntry) {
        // An activity with no talent map entries adds no columns and leaves the calibratebefore
        // caption unchanged.
        if (CollectionUtils.isEmpty(talentMapEntry)) {
            return;
        }
        // 当前活动人才盘点图名称
        String currentOnlineMapName = "";
        String talentMapKey = (String) this.getView().getFormShowParameter().getCustomParam("talentMapKey");
        // 添加人才盘点图动态列
        for (DynamicObject mapEntry : talentMapEntry) {
            DynamicObject xDimension = mapEntry.getDynamicObject("xaxisdim");
            DynamicObject yDimension = mapEntry.getDynamicObject("yaxisdim");
            // Map entries missing either axis dimension get no column and cannot become the
            // current map.
            if (HRObjectUtils.isEmpty(xDimension)
                    || HRObjectUtils.isEmpty(yDimension)) {
                continue;
            }
            String entryMapKey = mapEntry.getString("id");
            // The key "be#map<entry id>" matches the key setCalibrateBefore builds from each
            // review object's mapbeforekey.
            String columnKey = PREFIX_CALIBRATE_BEFORE + "map" + entryMapKey;
            String loadKDString = ResManager.loadKDString("{0}+{1}落位", "ReviewOnlineCalibrationList_0", "tdc-oatr-formplugin");

            // The caption fills "{0}+{1}落位" with the x-axis and y-axis dimension names.
            String columnName = MessageFormat.format(loadKDString, HRDyObjectPropUtil.getName(xDimension), HRDyObjectPropUtil.getName(yDimension));
            // The current map gets no column of its own; its name becomes the caption of the fixed
            // calibratebefore column, whose value getData fills.
            if (HRStringUtils.equals(talentMapKey, entryMapKey)){
                //当前盘点图放到校准前-人才盘点项 列
                currentOnlineMapName = columnName;
                continue;
            }
            addNewDynamicTextColumn(listColumns, indexBegin, calibrateResultBeforeGroup, columnKey, columnName);
            // The other maps are inserted one after another from the starting index.
            indexBegin++;
        }
        //修改【校准前-人才盘点项】
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object columName = customParams.get("calibrateBeforeColumName");
        // Without a caller-supplied caption the current map's name is used; if no entry matched
        // talentMapKey, the caption becomes an empty string.
        if (columName == null || HRStringUtils.isEmpty(columName.toString())) {
            for (IListColumn listColumn : listColumns) {
                if (LIST_COLUM_CALIBRATEBEFORE.equals(listColumn.getListFieldKey())) {
                    listColumn.setCaption(new LocaleString(currentOnlineMapName));
                    break;
                }
            }
        }
    }

    /**
     * 添加新的文本列
     *
     * @param listColumns
     * @param addIndex
     * @param listColumnGroup
     * @param columnKey
     * @param columnName
     */
    private void addNewDynamicTextColumn(List<IListColumn> listColumns,
                                         int addIndex,
                                         ListColumnGroup listColumnGroup,
                                         String columnKey,
                                         String columnName) {
        DynamicTextListColumn textListColumn = new DynamicTextListColumn();
        textListColumn.setKey(columnKey);
        textListColumn.setCaption(new LocaleString(columnName));
        // Parent group and parent view key place the column under the group header in the grid.
        textListColumn.setParent(listColumnGroup);
        textListColumn.setParentViewKey(listColumnGroup.getKey());

        // An index past the end is clamped. Example: 10 columns and index 15 append the column at
        // index 10.
        if (listColumns.size() < addIndex) {
            addIndex = listColumns.size();
        }
        ((List) listColumns).add(addIndex, textListColumn);
        // The column is also added to the group's items, so later calls to getBeforeGroupIndex see
        // it as the group's last column.
        listColumnGroup.getItems().add(textListColumn);
    }

    /**
     * Method 方法描述 获取校准前列组
     *
     * @param args:
     * @return kd.bos.list.ListColumnGroup 列组
     */
    private ListColumnGroup getCablibrateBeforeListColumnGroup(BeforeCreateListColumnsArgs args) {
        List<ListColumnGroup> listGroupColumns = args.getListGroupColumns();
        // Returns the first group keyed "calibrateresultbefore", or a new group object outside the
        // list when none exists.
        Optional<ListColumnGroup> columnGroupOptional = listGroupColumns.stream().filter(listColumnGroup -> listColumnGroup.getKey().equals(LIST_COLUM_GROUP_CALIBRATERESULTBEFORE)).findFirst();
        return columnGroupOptional.orElseGet(ListColumnGroup::new);
    }

    /**
     * Method 方法描述 校准前列组最后一个的下标
     *
     * @param calibrateResultBeforeGroup:
     * @param listColumns:
     * @return int 下标
     */
    private int getBeforeGroupIndex(ListColumnGroup calibrateResultBeforeGroup, List<IListColumn> listColumns) {
        // Returns the position of the group's last item in the column list, or -1 if that item is
        // not in the list, which makes the next insert go to index 0.
        IListColumn beforeGroupLastColumn = (IListColumn) calibrateResultBeforeGroup.getItems().get(calibrateResultBeforeGroup.getItems().size() - 1);
        return listColumns.indexOf(beforeGroupLastColumn);
    }

    /**
     * 设置固定列
     *
     * @param args
     */
    private void setFixColumn(BeforeCreateListColumnsArgs args) {
        // Hands the arguments to the shared form service with "person.number" as the field key.
        formCommonService.beforeCreateListColumns(args, "person.number");
    }

    /**
     * Page loader used only in list view; as an inner class it uses the enclosing plugin's query
     * services and cache helpers, and keeps the plugin to reach the page cache.
     */
    class OnlineCalibrationListDataProvider extends ListDataProvider {

        String talentMapKey;

        String calibrateStatus;

        AbstractFormPlugin plugin;

        public OnlineCalibrationListDataProvider(String talentMapKey, String calibrateStatus, AbstractFormPlugin plugin) {
            this.talentMapKey = talentMapKey;
            this.calibrateStatus = calibrateStatus;
            this.plugin = plugin;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The base provider loads the page rows first; everything after adds display-only
            // values to those rows.
            DynamicObjectCollection pageData = super.getData(start, limit);

            // An empty page is returned unchanged, and no caches are rewritten.
            if (CollectionUtils.isEmpty(pageData)) {
                return pageData;
            }
            // 查询在线校准对应的审议对象
            List<Long> pkIds = pageData.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
            DynamicObject[] onlineCalibrations = onlineCalibrationQueryService.listOnlineCalibrationReviewObjId(pkIds);
            // Maps review object id to calibration id; if two calibrations share a review object
            // the first is kept, so only that row gets the review object's values.
            Map<Long, Long> reviewObjCalibrateIdMap = Arrays.stream(onlineCalibrations).collect(Collectors.toMap(calibration -> calibration.getLong("reviewobject.id"), calibration -> calibration.getLong("id"), (v1, v2) -> v1));

            List<Long> reviewObjIds = new ArrayList<>(reviewObjCalibrateIdMap.keySet());

            //保存在线校准id与审议对象id的映射到缓存里，为了页面行点击等交互使用
            Map<String, String> calibrationReviewObjIdMap = Arrays.stream(onlineCalibrations).collect(Collectors.toMap(calibration -> String.valueOf(calibration.getLong("id")),
                    calibration -> String.valueOf(calibration.getLong("reviewobject.id")), (v1, v2) -> v1));
            cacheCalibrationReviewObjIdMap(calibrationReviewObjIdMap);

            DynamicObject[] reviewObjects = reviewObjectQueryService.getReviewObjectEntity(reviewObjIds);
            // 3、获取审议对象信息并设置值到对应的动态列（错误信息、评估项、评估项评估、校准前）
            setReviewObjectData(reviewObjects, reviewObjCalibrateIdMap, pageData);
            // 3.2、设置对象问卷（问卷列可点击）
            Map<Long, Long> reviewObjectQuestionNum = reviewEmpEvalQueryService.getReviewObjectQuestionNum(reviewObjIds);
            setEmpEvalData(reviewObjectQuestionNum, reviewObjCalibrateIdMap, pageData);
            // 3.3、设置上级问卷（问卷列可点击）
            Map<Long, Long> reviewObjectSuperiorQuestionNum = reviewSuperiorEvalQueryService.getReviewObjectQuestionNum(reviewObjIds);
            setSuperiorEvalData(reviewObjectSuperiorQuestionNum, reviewObjCalibrateIdMap, pageData);


            // 处理外部测评动态列值
            String groupToolNameMapString = (String) this.plugin.getPageCache().get("groupToolNameMap");
            Map<String, Map<String, List<String>>> outerToolNameMap;
            if (HRStringUtils.isNotEmpty(groupToolNameMapString)) {
                outerToolNameMap = SerializationUtils.fromJsonString(groupToolNameMapString, Map.class);
            } else {
                outerToolNameMap = new HashMap<>(16);
            }
            Map<Long, DynamicObject> rowDataMap = pageData.stream().collect(Collectors.toMap(
                    (data) -> data.getLong("id"),
                    (data) -> data,
                    (v1, v2) -> v1));
            // For each review object, every tool type of its review group is written to the row as
            // "tooltype_<type>". Example: {"10":["A","B"]} sets tooltype_10 to "A,B"; rows of
            // groups without tools get nothing.
            for (DynamicObject reviewObject : reviewObjects) {
                long groupId = reviewObject.getLong("reviewgroup.id");
                Map<String, List<String>> nameMap = outerToolNameMap.get(String.valueOf(groupId));
                Long calibrationId = reviewObjCalibrateIdMap.get(reviewObject.getLong("id"));
                DynamicObject rowData = rowDataMap.get(calibrationId);
                if (nameMap != null) {
                    for (Map.Entry<String, List<String>> nameEntry : nameMap.entrySet()) {
                        String key = nameEntry.getKey();
                        List<String> toolNameList = nameEntry.getValue();
                        String toolTypeKey = "tooltype_" + key;
                        // The text property is registered on the row's type only when it is
                        // missing, as a field not stored in the database.
                        if (!rowData.getDataEntityType().getProperties().containsKey(toolTypeKey)) {
                            TextProp prop = new TextProp();
                            prop.setName(toolTypeKey);
                            prop.setDbIgnore(true);
                            rowData.getDynamicObjectType().registerSimpleProperty(prop);
                        }
                        rowData.set(toolTypeKey, String.join(",", toolNameList));
                    }
                }
            }

            return pageData;
        }

        /**
         * Fills error messages, the pre-calibration talent-map values, then the dimension and
         * evaluation values.
         */
        private void setReviewObjectData(DynamicObject[] reviewObjects, Map<Long, Long> reviewObjCalibrateIdMap, DynamicObjectCollection pageData) {
            // 错误信息
            setErrorMsgEntry(reviewObjects, reviewObjCalibrateIdMap, pageData);

            // 人才盘点动态列 [ 名称为当前盘点图名称 ]
            setCalibrateBefore(reviewObjects, reviewObjCalibrateIdMap, pageData, this.talentMapKey);

            // 评估项及评估项评估
            setReviewDimensionAndEvaluation(reviewObjects, reviewObjCalibrateIdMap, pageData);
        }

        /**
         * Rows are looked up by calibration id; for duplicate ids the first row is kept.
         */
        private void setErrorMsgEntry(DynamicObject[] reviewObjects, Map<Long, Long> reviewObjCalibrateIdMap, DynamicObjectCollection pageData) {
            Map<Long, DynamicObject> rowDataMap = pageData.stream().collect(Collectors.toMap(
                    (data) -> data.getLong("id"),
                    (data) -> data,
                    (v1, v2) -> v1));
            for (DynamicObject reviewObject : reviewObjects) {
                DynamicObjectCollection exeInfos = reviewObject.getDynamicObjectCollection("errormsgentry");
                if (CollectionUtils.isEmpty(exeInfos)) {
                    continue;
                }
                // All error contents of a review object are joined with commas and written only
                // when the result is not empty; review objects without a matching row are skipped.
                String exeMsg = exeInfos.stream().map(exeInfo -> exeInfo.getString("errormsgcontent")).collect(Collectors.joining(","));
                if (HRStringUtils.isNotEmpty(exeMsg)) {
                    Long onlineCalibrationId = reviewObjCalibrateIdMap.get(reviewObject.getLong("id"));
                    DynamicObject rowData = rowDataMap.get(onlineCalibrationId);
                    if (rowData != null) {
                        rowData.set(LIST_FIELD_REVIEWOBJECT_ERRORMSG, exeMsg);
                    }
                }
            }
        }

        /**
         * Writes each of the review object's earlier talent-map placements to the row.
         */
        private void setCalibrateBefore(DynamicObject[] reviewObjects, Map<Long, Long> reviewObjCalibrateIdMap, DynamicObjectCollection pageData, String talentMapKey) {
            Map<Long, DynamicObject> rowDataMap = pageData.stream().collect(Collectors.toMap(
                    (data) -> data.getLong("id"),
                    (data) -> data,
                    (v1, v2) -> v1));
            DynamicObjectType dynamicObjectType = pageData.getDynamicObjectType();
            for (DynamicObject reviewObject : reviewObjects) {
                Long onlineCalibrationId = reviewObjCalibrateIdMap.get(reviewObject.getLong("id"));
                DynamicObject rowData = rowDataMap.get(onlineCalibrationId);
                DynamicObjectCollection talentMapEntry = reviewObject.getDynamicObjectCollection("entryentity_mapbefore");

                talentMapEntry.forEach(map -> {
                    String mapBeforeKey = map.getString("mapbeforekey");
                    // The placement for the current map goes into the fixed calibratebefore
                    // column, but only while the session status equals the WAIT_START code; in any
                    // other status that column keeps its loaded value.
                    if (HRStringUtils.equals(mapBeforeKey, talentMapKey)) {
                        if (HRStringUtils.equals(calibrateStatus,CalibrateSessionStatusEnum.WAIT_START.getCode())){
                            rowData.set(LIST_COLUM_CALIBRATEBEFORE, map.getString("mapbeforevalue"));
                        }
                    } else {
                        // Other maps go into "be#map<key>", registered on the page collection's
                        // type when missing. Example: key 42 fills column be#map42, which
                        // addMapEntryColumn created for entry 42.
                        String columnKey = PREFIX_CALIBRATE_BEFORE + "map" + mapBeforeKey;
                        if (!dynamicObjectType.getProperties().containsKey(columnKey)) {
                            registerProp(dynamicObjectType, columnKey);
                        }
                        rowData.set(columnKey, map.getString("mapbeforevalue"));
                    }
                });
            }
        }

        private void setReviewDimensionAndEvaluation(DynamicObject[] reviewObjects,
                                                     Map<Long, Long> reviewObjCalibrateIdMap,
                                                     DynamicObjectCollection pageData) {
            Map<Long, DynamicObject> rowDataMap = pageData.stream().collect(Collectors.toMap(
                    (data) -> data.getLong("id"),
                    (data) -> data,
                    (v1, v2) -> v1));
            for (DynamicObject reviewObject : reviewObjects) {
                Long onlineCalibrationId = reviewObjCalibrateIdMap.get(reviewObject.getLong("id"));
                DynamicObject pageDataRow = rowDataMap.get(onlineCalibrationId);
                // 评估项
                DynamicObjectCollection dimensions = reviewObject.getDynamicObjectCollection("entryentity_dimension");
                // For each dimension the current value goes into "be#dim<id>" and the original
                // value into "origbe#dim<id>"; the original is stored even when that column is not
                // shown.
                dimensions.forEach(dimension -> {
                    long dimId = dimension.getLong("dimension.id");
                    String dimensionValueKey = getDimensionColumnKey(dimId);
                    // Properties are registered on the row's type only when missing, as text
                    // fields not stored in the database.
                    if (!pageDataRow.getDataEntityType().getProperties().containsKey(dimensionValueKey)) {
                        TextProp prop = new TextProp();
                        prop.setName(dimensionValueKey);
                        prop.setDbIgnore(true);
                        pageDataRow.getDynamicObjectType().registerSimpleProperty(prop);
                    }
                    pageDataRow.set(dimensionValueKey, dimension.getString("dimensionvalue"));
                    // 原评分
                    String dimensionValueScoreKey = "orig" + dimensionValueKey;
                    if (!pageDataRow.getDataEntityType().getProperties().containsKey(dimensionValueScoreKey)) {
                        TextProp prop = new TextProp();
                        prop.setName(dimensionValueScoreKey);
                        prop.setDbIgnore(true);
                        pageDataRow.getDynamicObjectType().registerSimpleProperty(prop);
                    }
                    pageDataRow.set(dimensionValueScoreKey, dimension.getString("dimorigvalue"));
                });

                // 评估项评估
                DynamicObjectCollection evals = reviewObject.getDynamicObjectCollection("entryentity_dimeval");
                // Each evaluation entry goes into "to#<dimension id>#<item id>", the same key as
                // its column in createReviewDimensionColumns.
                evals.forEach(eval -> {
                    long dimId = eval.getLong("evaldim.id");
                    long dimEvalItemId = eval.getLong("dimevalitem.id");
                    String evaluationKey = getEvaluationListKey(dimId, dimEvalItemId);
                    if (!pageDataRow.getDataEntityType().getProperties().containsKey(evaluationKey)) {
                        TextProp prop = new TextProp();
                        prop.setName(evaluationKey);
                        prop.setDbIgnore(true);
                        pageDataRow.getDynamicObjectType().registerSimpleProperty(prop);
                    }
                    pageDataRow.set(evaluationKey, eval.getString("dimevalvalue"));
                });
            }
        }

        private void setEmpEvalData(Map<Long, Long> reviewObjectQuestionNum, Map<Long, Long> reviewObjCalibrateIdMap, DynamicObjectCollection pageData) {
            setEvalData(LIST_FIELD_EMPQUESTION_NUM, reviewObjectQuestionNum, reviewObjCalibrateIdMap, pageData);
        }

        private void setSuperiorEvalData(Map<Long, Long> reviewObjectSuperiorQuestionNum, Map<Long, Long> reviewObjCalibrateIdMap, DynamicObjectCollection pageData) {
            setEvalData(LIST_FIELD_SUPERIOR_QUESTION_NUM, reviewObjectSuperiorQuestionNum, reviewObjCalibrateIdMap, pageData);
        }

        /**
         * Writes each review object's question count to its calibration row and caches calibration
         * id → count under the key for the question type, replacing the previous page's entry.
         */
        private void setEvalData(String evalKey,
                                 Map<Long, Long> reviewObjectQuestionNum,
                                 Map<Long, Long> reviewObjCalibrateIdMap,
                                 DynamicObjectCollection pageData) {
            DynamicObjectType dynamicObjectType = pageData.getDynamicObjectType();
            // The count property is registered on the page collection's type if the type does not
            // already have it.
            if (!dynamicObjectType.getProperties().containsKey(evalKey)) {
                registerProp(dynamicObjectType, evalKey);
            }
            Map<Long, DynamicObject> rowDataMap = pageData.stream().collect(Collectors.toMap(
                    (data) -> data.getLong("id"),
                    (data) -> data,
                    (v1, v2) -> v1));
            Map<String, String> questionNumInfo = Maps.newHashMapWithExpectedSize(reviewObjCalibrateIdMap.size());
            for (Map.Entry<Long, Long> entry : reviewObjectQuestionNum.entrySet()) {
                Long reviewObjId = entry.getKey();
                // A null count is stored as 0. Example: review object 100 of calibration 5 with 3
                // questionnaires sets the row's value to "3" and caches {"5":"3"}.
                Long questionNum = entry.getValue() != null ? entry.getValue() : 0L;
                Long onlineCalibrationId = reviewObjCalibrateIdMap.get(reviewObjId);
                DynamicObject rowData = rowDataMap.get(onlineCalibrationId);
                rowData.set(evalKey, String.valueOf(questionNum));
                // Review objects missing from the count map get no value and no cache entry, so
                // clicks on their rows do nothing.
                questionNumInfo.put(String.valueOf(onlineCalibrationId), String.valueOf(questionNum));
            }
            if (HRStringUtils.equals(evalKey, LIST_FIELD_EMPQUESTION_NUM)) {
                plugin.getPageCache().put(CACHE_EMP_QUESTION_NUM_INFO, SerializationUtils.toJsonString(questionNumInfo));
            } else if (HRStringUtils.equals(evalKey, LIST_FIELD_SUPERIOR_QUESTION_NUM)) {
                plugin.getPageCache().put(CACHE_SUPERIOR_QUESTION_NUM_INFO, SerializationUtils.toJsonString(questionNumInfo));
            }
        }

        private void registerProp(DynamicObjectType dynamicObjectType,
                                  String propName) {
            // Text property not stored in the database, with its name as display name and an empty
            // alias, used for values computed per page.
            TextProp textProp = new TextProp();
            textProp.setName(propName);
            textProp.setDisplayName(new LocaleString(propName));
            textProp.setDbIgnore(true);
            textProp.setAlias("");
            dynamicObjectType.registerSimpleProperty(textProp);
        }

    }

    /**
     * 获取扩展服务数据
     */
    private Map<String, Object> getExtendServiceData(List<Map<String, String>> nameList) {
        // Starts from defaults (no original column, validator on, unchanged names) that stay in
        // place when no extension is registered.
        Map<String, Object> extendArgs = new HashMap<>(16);
        //是否显示原始分列，是否做维度原做校验，维度名
        extendArgs.put("isShowOriginalColumn", false);
        extendArgs.put("isEnableDimValueValidator", true);
        extendArgs.put("dimNameList", nameList);
        // Creates a proxy for the IDimensionOriginalValueExtendService extension point.
        HRPluginProxy<IDimensionOriginalValueExtendService> pluginProxy = HRPlugInProxyFactory.create(null,
                IDimensionOriginalValueExtendService.class,
                "kd.sdk.tdc.oatr.reviewobject.IDimensionOriginalValueExtendService", null);
        // The callback runs only when an extension is present; it can turn on original columns and
        // rename dimensions through setColumnName, which is given the same list that is returned.
        pluginProxy.callReplaceIfPresent(dimPlugin -> {
            IDimensionOriginalValueExtendService plugin = dimPlugin;
            if (plugin != null) {
                boolean showOriginalColumn = plugin.isShowOriginalColumn();
                boolean enableValidator = plugin.isEnableDimValueValidator();
                plugin.setColumnName(nameList);
                extendArgs.put("isShowOriginalColumn", showOriginalColumn);
                extendArgs.put("isEnableDimValueValidator", enableValidator);
                extendArgs.put("dimNameList", nameList);
            }
            // The callback's return value is not used; results come back only through extendArgs
            // and the shared name list.
            return null;
        });
        return extendArgs;
    }

}
