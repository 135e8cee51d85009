package com.vaadin.flow.dom;

import java.util.EventObject;

import tools.jackson.databind.node.ObjectNode;

/**
 * A DOM event that the browser sent for an element.
 */
public class DomEvent extends EventObject {

    private final String type;
    private final ObjectNode eventData;

    /**
     * Creates an event.
     *
     * @param source
     *            the element the event fired on, not {@code null}
     * @param type
     *            the event type
     * @param eventData
     *            the values of the expressions the listeners asked for,
     *            keyed by the expression
     */
    public DomEvent(Element source, String type, ObjectNode eventData) {
        super(source);
        this.type = type;
        this.eventData = eventData;
    }

    /**
     * Gets the event type.
     *
     * @return the event type
     */
    public String getType() {
        return type;
    }

    /**
     * Gets the values of the expressions the listeners asked for.
     *
     * @return the event data, keyed by the expression
     */
    public ObjectNode getEventData() {
        return eventData;
    }
}
