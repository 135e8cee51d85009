package com.vaadin.flow.component.trigger.internal;

import java.io.Serializable;

/**
 * Something in the browser that runs {@link Action}s on the client when it
 * fires.
 */
public interface Trigger extends Serializable {

    /**
     * Makes the actions run when this trigger fires.
     *
     * @param actions
     *            the actions
     */
    void triggers(Action... actions);
}
