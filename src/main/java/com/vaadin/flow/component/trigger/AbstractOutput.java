package com.vaadin.flow.component.trigger;

import com.vaadin.flow.component.trigger.internal.ConfigContext;
import com.vaadin.flow.internal.JacksonUtils;

import java.util.Objects;

import tools.jackson.databind.node.ObjectNode;

/**
 * Convenience base for {@link Output} implementations.
 * <p>
 * Holds the type id and the value type, and defaults
 * {@link #buildClientConfig} to an empty object.
 *
 * @param <T>
 *            the value type of the output
 * @see Output
 */
public abstract class AbstractOutput<T> implements Output<T> {

    private final String typeId;
    /**
     * The class object is kept because T is erased at runtime; getValueType is the only way to
     * know the value type later.
     */
    private final Class<T> valueType;

    /**
     * Creates an output with the given type id and value type.
     *
     * @param typeId
     *            the type id, not {@code null}
     * @param valueType
     *            the value type of the output, not {@code null}
     */
    protected AbstractOutput(String typeId, Class<T> valueType) {
        // Both arguments are checked at construction, so a null type id or value type fails here
        // rather than when the config is built.
        this.typeId = Objects.requireNonNull(typeId);
        this.valueType = Objects.requireNonNull(valueType);
    }

    /**
     * Gets the type id of this output.
     *
     * @return the type id, never {@code null}
     */
    public final String getTypeId() {
        return typeId;
    }

    /**
     * Gets the value type of this output.
     *
     * @return the value type, never {@code null}
     */
    public final Class<T> getValueType() {
        return valueType;
    }

    /**
     * Builds the configuration forwarded to the client for this output.
     *
     * @param context
     *            the context used to resolve referenced artefacts
     * @return the output config; an empty object by default
     */
    public ObjectNode buildClientConfig(ConfigContext context) {
        // The context is not used by this default; subclasses override this to add fields.
        return JacksonUtils.createObjectNode();
    }
}
