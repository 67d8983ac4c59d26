/*
 * Wraps one shared Jackson ObjectMapper for writing objects to JSON and reading them back by
 * TypeReference. Checked Jackson failures are rethrown as IllegalArgumentException with the
 * original as the cause.
 */
package kd.tdc.oatr.common.utils;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 工具：对象与 JSON 串互转（Map 的 Long 键写成字符串键，按类型引用读回）
 */
public final class JsonUtils {
    /**
     * Configured once and shared by both methods; unknown properties in the input are skipped
     * instead of failing the read.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtils() {
    }

    public static String toString(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T toObject(String json, TypeReference<T> type) {
        try {
            // The TypeReference carries the generic type, so a List of beans reads back as beans
            // rather than as maps.
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
