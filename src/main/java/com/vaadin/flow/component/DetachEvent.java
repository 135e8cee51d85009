package com.vaadin.flow.component;

import java.util.EventObject;

/**
 * Fired when a UI is detached from its session.
 *
 * @see UI#addDetachListener(com.vaadin.flow.function.SerializableConsumer)
 */
public class DetachEvent extends EventObject {

    /**
     * Creates an event for the detached component.
     *
     * @param source
     *            the detached component, not {@code null}
     */
    public DetachEvent(Component source) {
        super(source);
    }
}
