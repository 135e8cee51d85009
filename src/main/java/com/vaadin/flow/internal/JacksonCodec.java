package com.vaadin.flow.internal;

import tools.jackson.databind.JavaType;
import tools.jackson.databind.JsonNode;

/**
 * Decodes JSON values to Java types.
 */
public final class JacksonCodec {

    private JacksonCodec() {
    }

    /**
     * Decodes a JSON value as the given type.
     *
     * @param json
     *            the JSON value, not {@code null}
     * @param type
     *            the type to decode to, not {@code null}
     * @param <T>
     *            the type to decode to
     * @return the decoded value
     */
    public static <T> T decodeAs(JsonNode json, JavaType type) {
        return JacksonUtils.getMapper().treeToValue(json, type);
    }
}
