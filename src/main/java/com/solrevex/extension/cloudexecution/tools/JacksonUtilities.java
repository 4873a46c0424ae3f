/*
 * Converts between the server's JSON and Java objects using one shared, preconfigured mapper.
 */
package com.solrevex.extension.cloudexecution.tools;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Reads the server's JSON replies.
 */
public final class JacksonUtilities {

	/**
	 * Unknown JSON properties are ignored instead of failing the read. Fields of any visibility
	 * are read and written directly, which is how getter-only classes such as UserInfo get filled.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

	private JacksonUtilities() {
	}

	public static <T> T parseJacksonString(String content, Class<T> type) throws IOException {
		return MAPPER.readValue(content, type);
	}

	public static String toJson(Object value) throws IOException {
		return MAPPER.writeValueAsString(value);
	}
}
