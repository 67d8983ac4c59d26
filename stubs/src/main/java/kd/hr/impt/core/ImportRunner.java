// Stand-in for the host platform: the HR import framework: runs an import template's plug-in over the sheet rows a caller gives.
package kd.hr.impt.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.metadata.FormMeta;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/**
 * One import through a template. A template is a metadata resource named by its number:
 * {"entity": entity number, "importtemplate": {"name": ..., "importtype": "new"|"update"|"updateandnew",
 * "plugin": class of its HRImportPlugin, "columns": [column keys]}}; the entity's metadata lists its
 * templates under "importtemplates". A column key is a field ("number"), a text field in a language
 * ("name.zh_CN") or a reference by one of its fields ("reviewgroup.name"); a dotted key arrives in the
 * row as nested objects. The steps, in the framework's order: template list, header columns, template
 * check, reference lookup, entity load, before-validate, validators in their slots, then the save
 * operation on the rows without errors.
 */
public class ImportRunner {
    private final JSONObject template;
    private final String entity;
    private final HRImportPlugin plugin;
    private final String extParams;
    private final ImportContext context;
    private final ImportLog importLog = new ImportLog();
    private List<ImportBillData> billDatas = new ArrayList<>();
    private DynamicObject[] submittedObjects;
    private String submitOperation;
    private OperateOption operateOption;

    /** An import started from the import start form, whose field extparam holds the ext params. */
    public ImportRunner(String templateNumber, IFormView startForm) {
        this(templateNumber, startForm == null ? null : (String) startForm.getModel().getValue("extparam"));
    }

    public ImportRunner(String templateNumber, String extParams) {
        FormMeta meta = FormMeta.get(templateNumber);
        this.template = meta.getJson().getJSONObject("importtemplate");
        this.entity = meta.getEntityNumber();
        this.plugin = newPlugin(template.getString("plugin"));
        this.extParams = extParams;
        this.context = new ImportContext(template.getString("importtype"));
    }

    private static HRImportPlugin newPlugin(String className) {
        try {
            return (HRImportPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create import plug-in " + className, e);
        }
    }

    /** The templates of the entity offered to the user: the plug-in's filters applied to their numbers. */
    public static List<String> templateList(String entity, HRImportPlugin plugin, String extParams) {
        BeforeShowTemplateSelectListEventArgs args = new BeforeShowTemplateSelectListEventArgs(extParams, null);
        plugin.beforeShowTemplateSelectList(args);
        JSONArray numbers = FormMeta.get(entity).getJson().getJSONArray("importtemplates");
        List<String> offered = new ArrayList<>();
        if (numbers == null) {
            return offered;
        }
        for (String number : numbers.toJavaList(String.class)) {
            JSONObject tpl = FormMeta.get(number).getJson().getJSONObject("importtemplate");
            DynamicObjectType type = new DynamicObjectType("hies_importtemplate");
            type.addProperty(new DynamicProperty("number", "text"));
            type.addProperty(new DynamicProperty("name", "text"));
            DynamicObject row = new DynamicObject(type);
            row.set("number", number);
            row.set("name", tpl.getString("name"));
            if (DataStore.matches(row, args.getqFilterList())) {
                offered.add(number);
            }
        }
        return offered;
    }

    /** The sheets of the template the user downloads: the template's columns, then those the plug-in adds. */
    public List<ExportHeaderWriterFormat> downloadTemplate() {
        ExportHeaderWriterFormat format = new ExportHeaderWriterFormat(entity);
        for (String column : columns()) {
            format.getFields().add(column);
            Map<String, Object> properties = new HashMap<>();
            properties.put("DisplayName", column);
            format.getProperties().put(column, properties);
        }
        List<ExportHeaderWriterFormat> formats = new ArrayList<>(Collections.singletonList(format));
        plugin.beforeCreateHeaderColumn(new BeforeCreateHeaderColumnEventArgs(extParams, context, formats));
        return formats;
    }

    private List<String> columns() {
        JSONArray columns = template.getJSONArray("columns");
        return columns == null ? new ArrayList<>() : columns.toJavaList(String.class);
    }

    /**
     * Checks an uploaded file's columns: each one not ignored must be a template column or a field of
     * the entity; then the plug-in checks them. Gives the error shown to the user, or null.
     */
    public String validateTemplate(Collection<String> uploadedColumns) {
        BeforeTemplateValidateEventArgs before = new BeforeTemplateValidateEventArgs(extParams, context);
        plugin.beforeTemplateValidate(before);
        List<String> ignored = before.getIgnoreValidateMap() == null || before.getIgnoreValidateMap().get(entity) == null
                ? Collections.emptyList() : before.getIgnoreValidateMap().get(entity);
        MainEntityType type = FormMeta.get(entity).getEntityType();
        for (String column : uploadedColumns) {
            String head = column.contains(".") ? column.substring(0, column.indexOf('.')) : column;
            if (!ignored.contains(column) && !columns().contains(column) && type.getProperty(head) == null) {
                return "导入模板中的列不存在：" + column;
            }
        }
        Map<String, Collection<String>> entityFields = new HashMap<>();
        entityFields.put(entity, new ArrayList<>(uploadedColumns));
        AfterTemplateValidateEventArgs after = new AfterTemplateValidateEventArgs(extParams, context, entityFields);
        plugin.afterTemplateValidate(after);
        return after.getErrorMsg();
    }

    /**
     * Imports the sheet rows (column key to cell text, in sheet order; row i is written to the log as i).
     * Stops at a template error; otherwise looks up references, loads the stored rows, validates and
     * hands the rows without errors to the save operation.
     */
    public ImportLog importRows(List<Map<String, Object>> rows) {
        Set<String> uploaded = new LinkedHashSet<>();
        rows.forEach(row -> uploaded.addAll(row.keySet()));
        if (validateTemplate(uploaded) != null) {
            return importLog;
        }
        billDatas = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject data = new JSONObject(true);
            data.put(entity, nest(rows.get(i)));
            billDatas.add(new ImportBillData(data, entity, i, i, context.getImporttype()));
        }
        Map<String, Map<String, DynamicObject>> references = queryReferences();
        Map<String, DynamicObject> loaded = loadEntities();
        List<DynamicObject> objects = new ArrayList<>();
        for (ImportBillData billData : billDatas) {
            objects.add(toObject(billData, references, loaded));
        }
        plugin.beforeValidate(new BeforeValidateEventArgs(extParams, context, billDatas));
        validate(objects);
        submit(objects);
        return importLog;
    }

    private static JSONObject nest(Map<String, Object> row) {
        JSONObject nested = new JSONObject(true);
        row.forEach((key, value) -> {
            JSONObject owner = nested;
            String[] parts = key.split("\\.");
            for (int i = 0; i < parts.length - 1; i++) {
                JSONObject child = owner.getJSONObject(parts[i]);
                if (child == null) {
                    child = new JSONObject(true);
                    owner.put(parts[i], child);
                }
                owner = child;
            }
            owner.put(parts[parts.length - 1], value);
        });
        return nested;
    }

    /**
     * For each reference column ("field.key"): filters[0] is the template's own condition on the
     * referenced entity (none here, so null), filters[1] the rows' values; the plug-in may add to them.
     * A row whose value is not found gets an error.
     */
    private Map<String, Map<String, DynamicObject>> queryReferences() {
        Map<String, Map<String, DynamicObject>> references = new HashMap<>();
        MainEntityType type = FormMeta.get(entity).getEntityType();
        for (String column : columns()) {
            int dot = column.indexOf('.');
            if (dot < 0 || !(type.getProperty(column.substring(0, dot)) instanceof BasedataProp)) {
                continue;
            }
            String field = column.substring(0, dot);
            String key = column.substring(dot + 1);
            Set<String> values = new LinkedHashSet<>();
            billDatas.forEach(billData -> {
                JSONObject ref = row(billData).getJSONObject(field);
                if (ref != null && ref.getString(key) != null && !ref.getString(key).isEmpty()) {
                    values.add(ref.getString(key));
                }
            });
            if (values.isEmpty()) {
                continue;
            }
            QFilter[] filters = new QFilter[] {null, new QFilter(key, "in", new ArrayList<>(values))};
            plugin.beforeQueryRefBd(new BeforeQueryRefBdEventArgs(extParams, context, field, filters));
            Map<String, DynamicObject> found = new HashMap<>();
            for (DynamicObject ref : DataStore.query(((BasedataProp) type.getProperty(field)).getBaseEntityId(),
                    DataStore.filters(filters), null)) {
                found.putIfAbsent(ref.getString(key), ref);
            }
            references.put(field, found);
            for (ImportBillData billData : billDatas) {
                JSONObject ref = row(billData).getJSONObject(field);
                String value = ref == null ? null : ref.getString(key);
                if (value != null && !value.isEmpty() && !found.containsKey(value)) {
                    writeError(billData, "引用数据不存在或不在可选范围内：" + column + "=" + value);
                }
            }
        }
        return references;
    }

    /** The stored rows with the rows' numbers, within the plug-in's filters. */
    private Map<String, DynamicObject> loadEntities() {
        List<String> numbers = new ArrayList<>();
        billDatas.forEach(billData -> numbers.add(row(billData).getString("number")));
        List<QFilter> filters = new ArrayList<>(Collections.singletonList(new QFilter("number", "in", numbers)));
        plugin.beforeLoadEntity(new BeforeLoadEntityEventArgs(extParams, context, filters));
        Map<String, DynamicObject> loaded = new LinkedHashMap<>();
        for (DynamicObject object : DataStore.query(entity, filters, null)) {
            loaded.putIfAbsent(object.getString("number"), object);
        }
        return loaded;
    }

    /** The row's entity: the stored one with its number (not for a "new" import) or a new one, with the row's fields set. */
    private DynamicObject toObject(ImportBillData billData, Map<String, Map<String, DynamicObject>> references,
            Map<String, DynamicObject> loaded) {
        JSONObject row = row(billData);
        MainEntityType type = FormMeta.get(entity).getEntityType();
        DynamicObject existing = "new".equals(context.getImporttype()) ? null : loaded.get(row.getString("number"));
        DynamicObject object = existing != null ? existing : type.createInstance();
        for (String key : row.keySet()) {
            DynamicProperty property = type.getProperty(key);
            if (property == null || property instanceof EntryProp) {
                continue;
            }
            Object value = row.get(key);
            if (property instanceof BasedataProp) {
                Map<String, DynamicObject> found = references.getOrDefault(key, Collections.emptyMap());
                JSONObject ref = row.getJSONObject(key);
                value = ref == null ? null : ref.values().stream().map(String::valueOf).map(found::get)
                        .filter(Objects::nonNull).findFirst().orElse(null);
            } else if (value instanceof JSONObject) {
                value = ((JSONObject) value).getString(Lang.get().getLocale().toString());
            }
            object.set(key, value);
        }
        return object;
    }

    /** The data-rule permission check (rows outside the user's data rule on the entity), then the custom validator, each unless a plug-in set it to IGNORE. */
    private void validate(List<DynamicObject> objects) {
        Map<ValidatorEnum, AbstractValidateHandler> validators = new EnumMap<>(ValidatorEnum.class);
        validators.put(ValidatorEnum.DATA_RULE_PERM_VALIDATOR, new AbstractValidateHandler() {
            public ValidatorOrderEnum setValidatorRole() {
                return ValidatorOrderEnum.DEFAULT;
            }

            public void validate(List<ImportBillData> rows, ImportLog log) {
                QFilter dataRule = PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(), null, entity, null);
                for (int i = 0; i < rows.size(); i++) {
                    if (dataRule != null && !dataRule.test(objects.get(i))) {
                        writeError(rows.get(i), "无该数据的数据规则权限。");
                    }
                }
            }
        });
        plugin.beforeInitValidator(new BeforeInitValidatorEventArgs(extParams, context, validators));
        for (AbstractValidateHandler handler : validators.values()) {
            if (handler.setValidatorRole() != ValidatorOrderEnum.IGNORE) {
                handler.validate(billDatas, importLog);
            }
        }
    }

    /** Hands the rows without errors to the plug-in, then runs the operation it picked (save by default). */
    private void submit(List<DynamicObject> objects) {
        List<DynamicObject> valid = new ArrayList<>();
        List<ImportBillData> validDatas = new ArrayList<>();
        for (int i = 0; i < billDatas.size(); i++) {
            if (!importLog.hasError(billDatas.get(i).getStartIndex())) {
                valid.add(objects.get(i));
                validDatas.add(billDatas.get(i));
            }
        }
        if (valid.isEmpty()) {
            return;
        }
        submittedObjects = valid.toArray(new DynamicObject[0]);
        BeforeCallOperationEventArgs args = new BeforeCallOperationEventArgs(extParams, context, submittedObjects, validDatas);
        plugin.beforeCallOperation(args);
        submitOperation = args.getSubmitOPs() == null || args.getSubmitOPs().get(entity) == null ? "save"
                : args.getSubmitOPs().get(entity);
        operateOption = args.getOperateOptions() == null || args.getOperateOptions().get(entity) == null
                ? OperateOption.create() : args.getOperateOptions().get(entity);
        OperationServiceHelper.executeOperate(submitOperation, entity, submittedObjects, operateOption);
    }

    private JSONObject row(ImportBillData billData) {
        return billData.getData().getJSONObject(entity);
    }

    private void writeError(ImportBillData billData, String message) {
        importLog.writeRowLog(new ImportRowErrorLog(billData.getSheetName(), billData.getStartIndex(),
                billData.getEndIndex(), message, importLog));
    }

    /** The rows handed to the save operation, or null when none passed. */
    public DynamicObject[] getSubmittedObjects() {
        return submittedObjects;
    }

    public String getSubmitOperation() {
        return submitOperation;
    }

    public OperateOption getOperateOption() {
        return operateOption;
    }
}
