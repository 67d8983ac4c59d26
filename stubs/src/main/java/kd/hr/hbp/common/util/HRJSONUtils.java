// Stand-in for the host platform: JSON to typed values through Jackson.
package kd.hr.hbp.common.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class HRJSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private HRJSONUtils() {
    }

    /** The JSON read as the generic type {@code type<elementTypes...>}, e.g. List of a bean. */
    public static Object cast(String json, Class<?> type, Class<?>[] elementTypes) throws IOException {
        JavaType javaType = MAPPER.getTypeFactory().constructParametricType(type, elementTypes);
        return MAPPER.readValue(json, javaType);
    }
}
