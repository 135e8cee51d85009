package com.vaadin.flow.internal.nodefeature;

import com.vaadin.flow.dom.DomEvent;
import com.vaadin.flow.dom.DomListenerRegistration;
import com.vaadin.flow.function.SerializableConsumer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The DOM event listeners of a node, and the data that the browser is to
 * send with each type of event.
 */
public class ElementListenerMap implements Serializable {

    private final Map<String, List<SerializableConsumer<DomEvent>>> listeners = new HashMap<>();
    private final Map<String, Set<String>> expressions = new HashMap<>();

    /**
     * Adds a listener for the events of the given type.
     *
     * @param eventType
     *            the event type, not {@code null}
     * @param listener
     *            the listener, not {@code null}
     * @return a registration for asking for event data and for removing the
     *         listener
     */
    public DomListenerRegistration add(String eventType,
            SerializableConsumer<DomEvent> listener) {
        listeners.computeIfAbsent(eventType, type -> new ArrayList<>())
                .add(listener);
        return new DomListenerRegistration(
                expressions.computeIfAbsent(eventType,
                        type -> new LinkedHashSet<>()),
                () -> listeners.get(eventType).remove(listener));
    }

    /**
     * Gets the JavaScript expressions whose values the browser sends with
     * events of the given type.
     *
     * @param eventType
     *            the event type
     * @return the expressions, empty if none is asked for
     */
    public Set<String> getExpressions(String eventType) {
        return expressions.getOrDefault(eventType, Set.of());
    }

    /**
     * Passes an event that the browser sent to the listeners of its type.
     *
     * @param event
     *            the event, not {@code null}
     */
    public void fireEvent(DomEvent event) {
        List.copyOf(listeners.getOrDefault(event.getType(), List.of()))
                .forEach(listener -> listener.accept(event));
    }
}
