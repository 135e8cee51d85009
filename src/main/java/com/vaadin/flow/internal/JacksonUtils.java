package com.vaadin.flow.internal;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Creates JSON values with one shared mapper.
 */
public final class JacksonUtils {

    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    private JacksonUtils() {
    }

    /**
     * Gets the shared mapper.
     *
     * @return the mapper
     */
    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    /**
     * Creates an empty JSON object.
     *
     * @return the object
     */
    public static ObjectNode createObjectNode() {
        return MAPPER.createObjectNode();
    }

    /**
     * Creates an empty JSON array.
     *
     * @return the array
     */
    public static ArrayNode createArrayNode() {
        return MAPPER.createArrayNode();
    }

    /**
     * Converts a Java value to JSON.
     *
     * @param value
     *            the value, possibly {@code null}
     * @return the JSON value
     */
    public static JsonNode createNode(Object value) {
        return MAPPER.valueToTree(value);
    }
}
