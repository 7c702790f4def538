package com.calvatro.mq.common.protocol.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Turns objects into JSON and back. The shared binder leaves null and empty values out, so what
 * goes over the wire stays short.
 */
public class JsonBinder {
    private static final JsonBinder NON_EMPTY_BINDER = new JsonBinder();

    private final ObjectMapper mapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_EMPTY);

    public static JsonBinder getNonEmptyBinder() {
        return NON_EMPTY_BINDER;
    }

    public String toJson(Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public <T> T fromJson(String json, Class<T> clazz) {
        try {
            return mapper.readValue(json, clazz);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
