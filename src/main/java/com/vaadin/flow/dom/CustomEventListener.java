package com.vaadin.flow.dom;

import java.io.Serializable;

/**
 * Custom event listener implementation.
 *
 * @param <T>
 *            custom object being serialized and sent to server along with the
 *            event
 */
@FunctionalInterface
@SuppressWarnings("serial")
public interface CustomEventListener<T> extends Serializable {

    /**
     * Handles the given custom event.
     *
     * @param event
     *            the custom event to handle
     */
    void handleEvent(CustomEvent<T> event);
}
