/*
 * Wraps a server-side handler as an action that keeps the default empty client config and runs the
 * handler as its server-side effect.
 */
package com.vaadin.flow.component.trigger.internal;

import com.vaadin.flow.component.trigger.AbstractAction;
import com.vaadin.flow.function.SerializableRunnable;

import java.util.Objects;

/**
 * An action whose handler runs on the server as its server-side effect.
 */
public final class ServerCallbackAction extends AbstractAction {
    public static final String TYPE_ID = "flow:server-callback";
    private final SerializableRunnable handler;

    public ServerCallbackAction(SerializableRunnable handler) {
        super(TYPE_ID);
        // A null handler fails here at construction rather than later, when the action fires.
        this.handler = Objects.requireNonNull(handler);
    }

    public SerializableRunnable getHandler() {
        return handler;
    }

    @Override
    public void applyServerSideEffect() {
        // Any exception the handler throws reaches the caller.
        handler.run();
    }
}
