package com.vaadin.flow.dom;

import com.vaadin.flow.shared.Registration;

import java.util.Set;

/**
 * The registration of a DOM event listener, which also asks the browser
 * for data to send with the event.
 */
public class DomListenerRegistration implements Registration {

    private final Set<String> eventData;
    private final Registration removal;

    /**
     * Creates a registration.
     *
     * @param eventData
     *            the expressions to send the values of, shared by the
     *            listeners of the event type
     * @param removal
     *            removes the listener
     */
    public DomListenerRegistration(Set<String> eventData,
            Registration removal) {
        this.eventData = eventData;
        this.removal = removal;
    }

    /**
     * Asks the browser to send the value of a JavaScript expression with the
     * event, under the expression as its key.
     *
     * @param expression
     *            the expression, such as {@code event.detail}
     * @return this registration
     */
    public DomListenerRegistration addEventData(String expression) {
        eventData.add(expression);
        return this;
    }

    @Override
    public void remove() {
        removal.remove();
    }
}
