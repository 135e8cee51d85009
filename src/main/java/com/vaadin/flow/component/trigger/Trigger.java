package com.vaadin.flow.component.trigger;

import com.vaadin.flow.function.SerializableRunnable;

import java.io.Serializable;

/**
 * A source that reacts to something in the browser and runs actions when it
 * fires.
 *
 * @see Action
 * @see Output
 */
public interface Trigger extends Serializable {

    /**
     * Attaches the given actions to this trigger.
     *
     * @param action
     *            the actions to attach
     * @return this trigger, for fluent chaining
     */
    Trigger triggers(Action... action);

    /**
     * Attaches a server-side handler that runs when this trigger fires.
     *
     * @param handler
     *            the server-side handler
     * @return this trigger, for fluent chaining
     */
    Trigger triggers(SerializableRunnable handler);

    /**
     * Removes this trigger.
     */
    void remove();
}
