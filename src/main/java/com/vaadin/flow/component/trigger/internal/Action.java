package com.vaadin.flow.component.trigger.internal;

import com.vaadin.flow.dom.JsFunction;

import java.io.Serializable;

/**
 * What runs on the client when a {@link Trigger} fires.
 */
public abstract class Action implements Serializable {

    /**
     * Gets the function that runs on the client when the trigger fires.
     *
     * @param trigger
     *            the trigger the action is bound to
     * @return the function
     */
    protected abstract JsFunction toJs(Trigger trigger);
}
