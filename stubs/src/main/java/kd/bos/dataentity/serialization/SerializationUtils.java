// Stand-in for the host platform: JSON and Base64 Java (de)serialisation.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    /** JSON text; map keys are written as strings, as JSON has them. */
    public static String toJsonString(Object object) {
        return JSON.toJSONString(object, com.alibaba.fastjson.serializer.SerializerFeature.WriteNonStringKeyAsString);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> java.util.List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    /** Key under which a data object is written: its entity and its values as the store keeps them. */
    private static final String DATA_ENTITY = "@dataentity";

    /** Java serialisation of a Serializable object (a data object as its entity and stored values), as Base64 text. */
    public static String serializeToBase64(Object object) {
        if (object instanceof kd.bos.dataentity.entity.DynamicObject) {
            kd.bos.dataentity.entity.DynamicObject data = (kd.bos.dataentity.entity.DynamicObject) object;
            java.util.HashMap<String, Object> values = new java.util.HashMap<>();
            values.put(DATA_ENTITY, data.getDataEntityType().getName());
            values.put("values", new java.util.LinkedHashMap<>(kd.bos.orm.DataStore.toValues(data)));
            object = values;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new IllegalStateException("cannot serialise " + object, e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @SuppressWarnings("unchecked")
    public static Object deSerializeFromBase64(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            Object object = in.readObject();
            if (object instanceof java.util.Map && ((java.util.Map<?, ?>) object).containsKey(DATA_ENTITY)) {
                java.util.Map<String, Object> values = (java.util.Map<String, Object>) object;
                return kd.bos.orm.DataStore.fromValues(kd.bos.entity.EntityMetadataCache.getDataEntityType(
                        (String) values.get(DATA_ENTITY)), (java.util.Map<String, Object>) values.get("values"));
            }
            return object;
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot deserialise", e);
        }
    }
}
