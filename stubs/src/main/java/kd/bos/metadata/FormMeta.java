// Stand-in for the host platform: one form's or entity's metadata, read from metadata/<number>.json on the class path.
package kd.bos.metadata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

/**
 * Format: {"entity": number whose data the form shows (default: itself), "table": entity whose stored rows
 * this entity shares (default: its own), "base": form whose fields, entries, controls, operations and list
 * this one takes,
 * "fields": {key: type}, "entries": {entry: {key: type}},
 * "controls": {key: control type}, "operations": {key: type or {"type":..., ...}}, "name": display name}.
 * A type is text (or text:MAXLENGTH), long, int, decimal, boolean, date, object, basedata:ENTITY, mulbasedata:ENTITY,
 * or {"type":"combo","items":[...],"default":...,"captions":{value: caption}}.
 * A list form may also name its columns: "list": {"columns": [field keys], "dynamiccolumns": [keys filled by
 * plug-ins], "groups": {group key: [column keys]}, "commonfilters": [filter], "schemefilters": [filter]},
 * a filter being {"field": key, "type": "combo"|"basedata", "items": [values]}.
 * A form names the plug-ins registered on it: "plugins": [class names]; a list names its own: "list": {"plugins": [...]};
 * an entity may name the basedata controller of its F7 lists: "controller": class name.
 */
public final class FormMeta {
    private static final Map<String, FormMeta> CACHE = new ConcurrentHashMap<>();

    private final String number;
    private final JSONObject json;
    private MainEntityType entityType;

    private FormMeta(String number, JSONObject json) {
        this.number = number;
        this.json = json;
    }

    public static boolean exists(String number) {
        return number != null && (CACHE.containsKey(number)
                || FormMeta.class.getClassLoader().getResource("metadata/" + number + ".json") != null);
    }

    public static FormMeta get(String number) {
        FormMeta cached = CACHE.get(number);
        if (cached != null) {
            return cached;
        }
        try (InputStream in = FormMeta.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for " + number);
            }
            int read;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            FormMeta meta = new FormMeta(number, withBase(JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField)));
            FormMeta known = CACHE.putIfAbsent(number, meta);
            return known == null ? meta : known;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A form built on another ("base") takes its fields, entries, controls, operations and list; its own ones are added. */
    private static JSONObject withBase(JSONObject json) {
        String base = json.getString("base");
        if (base == null) {
            return json;
        }
        JSONObject merged = new JSONObject(true);
        merged.putAll(json);
        JSONObject baseJson = get(base).getJson();
        for (String part : new String[] {"fields", "entries", "controls", "operations", "list"}) {
            if (baseJson.containsKey(part)) {
                JSONObject all = new JSONObject(true);
                all.putAll(baseJson.getJSONObject(part));
                if (json.containsKey(part)) {
                    all.putAll(json.getJSONObject(part));
                }
                merged.put(part, all);
            }
        }
        return merged;
    }

    /** The entity whose stored rows this entity shares ("table"; default: its own entity). */
    public String getTableNumber() {
        return json.containsKey("table") ? json.getString("table") : getEntityNumber();
    }

    /** The entity whose rows this form shows. */
    public String getEntityNumber() {
        return json.containsKey("entity") ? json.getString("entity") : number;
    }

    public synchronized MainEntityType getEntityType() {
        if (!getEntityNumber().equals(number)) {
            return get(getEntityNumber()).getEntityType();
        }
        if (entityType == null) {
            MainEntityType type = new MainEntityType(number);
            type.setDisplayName(json.getString("name"));
            type.addProperty(new FieldProp("id", "long"));
            addFields(type, json.getJSONObject("fields"));
            JSONObject entries = json.getJSONObject("entries");
            if (entries != null) {
                for (String entry : entries.keySet()) {
                    DynamicObjectType rowType = new DynamicObjectType(entry);
                    rowType.addProperty(new FieldProp("id", "long"));
                    rowType.addProperty(new FieldProp("seq", "int"));
                    addFields(rowType, entries.getJSONObject(entry));
                    type.addProperty(new EntryProp(entry, rowType));
                }
            }
            entityType = type;
        }
        return entityType;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            type.addProperty(toProperty(field.getKey(), field.getValue()));
        }
    }

    private static DynamicProperty toProperty(String key, Object spec) {
        if (spec instanceof JSONObject) {
            JSONObject combo = (JSONObject) spec;
            List<String> items = combo.getJSONArray("items") == null ? new ArrayList<>()
                    : combo.getJSONArray("items").toJavaList(String.class);
            ComboProp prop = new ComboProp(key, items, combo.getString("default"));
            if (combo.getJSONObject("captions") != null) {
                prop.setItemCaptions(combo.getJSONObject("captions").toJavaObject(Map.class));
            }
            return prop;
        }
        String type = String.valueOf(spec);
        if (type.startsWith("basedata:")) {
            return new BasedataProp(key, type.substring("basedata:".length()));
        }
        if (type.startsWith("mulbasedata:")) {
            return new MulBasedataProp(key, type.substring("mulbasedata:".length()));
        }
        if (type.equals("text") || type.startsWith("text:")) {
            return new TextProp(key, type.equals("text") ? TextProp.DEFAULT_MAX_LENGTH
                    : Integer.parseInt(type.substring("text:".length())));
        }
        return new FieldProp(key, type);
    }

    /** The control type the form names for a key, or null. */
    public String getControlType(String key) {
        JSONObject spec = getControlSpec(key);
        return spec == null ? null : spec.getString("type");
    }

    /** The control's settings: {"type": ..., others}, or null when the form names no such control. */
    public JSONObject getControlSpec(String key) {
        JSONObject controls = json.getJSONObject("controls");
        Object spec = controls == null ? null : controls.get(key);
        if (spec == null || spec instanceof JSONObject) {
            return (JSONObject) spec;
        }
        JSONObject control = new JSONObject();
        control.put("type", spec.toString());
        return control;
    }

    /** The operation's definition: {"type": ..., other settings}; a key the form does not declare is refused. */
    public JSONObject getOperation(String key) {
        JSONObject operations = json.getJSONObject("operations");
        Object spec = operations == null ? null : operations.get(key);
        if (spec == null) {
            throw new kd.bos.exception.KDBizException("operation " + key + " is not declared on " + number);
        }
        if (spec instanceof JSONObject) {
            return (JSONObject) spec;
        }
        JSONObject op = new JSONObject();
        op.put("type", spec.toString());
        return op;
    }

    /** New instances of the plug-ins the form (or, for a list, its list part) registers, in order. */
    public kd.bos.form.plugin.IFormPlugin[] createPlugins(boolean list) {
        JSONObject owner = list ? json.getJSONObject("list") : json;
        com.alibaba.fastjson.JSONArray names = owner == null ? null : owner.getJSONArray("plugins");
        kd.bos.form.plugin.IFormPlugin[] plugins = new kd.bos.form.plugin.IFormPlugin[names == null ? 0 : names.size()];
        for (int i = 0; i < plugins.length; i++) {
            try {
                plugins[i] = (kd.bos.form.plugin.IFormPlugin) Class.forName(names.getString(i)).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + names.getString(i), e);
            }
        }
        return plugins;
    }

    public JSONObject getJson() {
        return json;
    }
}
