/*
 * Converts objects to JSON strings and back with Jackson. Each call builds a new ObjectMapper,
 * except the last overload, which uses the mapper the caller passes in. Every fromJson overload
 * turns off FAIL_ON_UNKNOWN_PROPERTIES, so extra fields in the input are ignored. Each caught
 * failure is rethrown as an IllegalArgumentException that wraps the cause.
 */
package com.zenrozo.restcbb.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrozo.restcbb.impl.util.LogUtil;

import java.io.IOException;

public final class JsonUtil {
	private JsonUtil() {
	}

	public static String toJson(final Object obj) {
		try {
			ObjectMapper objMapper = new ObjectMapper();
			return objMapper.writeValueAsString(obj);
		} catch (IOException ex) {
			LogUtil.getLogger().error("Parser to json error.", ex);
			throw new IllegalArgumentException("Parser obj to json error ", ex);
		}
	}

    @SuppressWarnings("boxing")
    public static <T> T fromJson(final String jsonStr, final Class<T> objClass) {
		try {
            ObjectMapper mapper = new ObjectMapper();
            // With this off, JSON fields that objClass has no property for are skipped instead of
            // failing the parse.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return mapper.readValue(jsonStr, objClass);
        } catch (IOException ex) {
            // Only the input length and target class are logged, never the JSON content itself.
            LogUtil.getLogger().error("Parser to object error. jsonStr.length:{}, objClass:{}",
                jsonStr.length(), objClass);
			throw new IllegalArgumentException("Parser json to object error , expect class = "
					+ objClass, ex);
		}
	}

    @SuppressWarnings("boxing")
    public static <T> T fromJson(final String jsonStr, final TypeReference<T> typeRef) {
		try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return mapper.readValue(jsonStr, typeRef);
        } catch (IOException ex) {
            LogUtil.getLogger().error("Parser to object error.jsonStr.lenth:{},typeRef:{}",jsonStr.length(),typeRef);
			throw new IllegalArgumentException("Parser json to object error, expect type = "
					+ typeRef.getType(), ex);
		}
	}

	public static <T> T fromJson(ObjectMapper objMapper, final String jsonStr,
			final JavaType javaType) {
		T model = null;
		try {
			// This changes the caller's mapper, so the setting stays on for any later use of that
			// same mapper.
			objMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			model = objMapper.readValue(jsonStr, javaType);
		} catch (Exception e) {
			throw new IllegalArgumentException("Parser json to object error, expect type = "
					+ javaType, e);
		}
		return model;
	}
}
