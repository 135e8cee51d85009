package com.vaadin.flow.component.trigger.internal;

import com.vaadin.flow.dom.JsFunction;

import java.io.Serializable;

/**
 * A value that an {@link Action} reads on the client when its trigger
 * fires.
 *
 * @param <T>
 *            the type of the value
 */
public interface Input<T> extends Serializable {

    /**
     * Gets the function that gives the value on the client, called with the
     * event that fired the trigger and the trigger's context.
     *
     * @param trigger
     *            the trigger the action is bound to
     * @return the function
     */
    JsFunction toJs(Trigger trigger);
}
