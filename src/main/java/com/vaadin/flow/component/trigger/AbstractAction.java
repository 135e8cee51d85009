package com.vaadin.flow.component.trigger;

import com.vaadin.flow.component.trigger.internal.ConfigContext;
import com.vaadin.flow.internal.JacksonUtils;

import java.util.Objects;

import tools.jackson.databind.node.ObjectNode;

/**
 * Convenience base for {@link Action} implementations.
 * <p>
 * Holds a type id and defaults {@link #buildClientConfig} to an empty object,
 * so subclasses only override what they need.
 *
 * @see Action
 */
public abstract class AbstractAction implements Action {

    private final String typeId;

    /**
     * Creates an action with the given type id.
     *
     * @param typeId
     *            the type id, not {@code null}
     */
    protected AbstractAction(String typeId) {
        // A null type id fails here with a NullPointerException, which is why getTypeId can
        // promise a non-null result.
        this.typeId = Objects.requireNonNull(typeId);
    }

    /**
     * Gets the type id of this action.
     *
     * @return the type id, never {@code null}
     */
    public final String getTypeId() {
        return typeId;
    }

    /**
     * Builds the configuration forwarded to the client for this action.
     *
     * @param context
     *            the context used to resolve referenced artefacts
     * @return the action config; an empty object by default
     */
    public ObjectNode buildClientConfig(ConfigContext context) {
        // The context is not used by this default; subclasses that send fields to the client
        // override this method and fill their own node.
        return JacksonUtils.createObjectNode();
    }

    /**
     * Runs a server-side part of the action. Does nothing by default.
     */
    public void applyServerSideEffect() {
        // Default: no server-side effect.
    }
}
