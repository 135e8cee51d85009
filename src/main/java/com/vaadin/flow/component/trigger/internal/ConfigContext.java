package com.vaadin.flow.component.trigger.internal;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.trigger.Output;
import com.vaadin.flow.dom.Element;

import java.io.Serializable;
import java.util.Objects;

/**
 * Server-side context through which triggers, actions and outputs resolve the
 * artefacts they forward to the client when building their configuration.
 */
public interface ConfigContext extends Serializable {

    /**
     * Registers an output.
     *
     * @param output
     *            the output to register
     * @return the index assigned to the output
     */
    int registerOutput(Output<?> output);

    /**
     * Registers an element and returns a reference to it that can be sent to
     * the client.
     *
     * @param element
     *            the element to reference
     * @return the reference assigned to the element
     */
    int referenceElement(Element element);

    /**
     * Convenience for callers that hold a {@link Component}: references the
     * component's element.
     *
     * @param component
     *            the component whose element to reference, not {@code null}
     * @return the reference assigned to the element
     * @see #referenceElement(Element)
     */
    default int referenceElement(Component component) {
        // A null component fails here with a NullPointerException before getElement is called.
        // Otherwise this only delegates, so passing a component gives the same result as passing
        // its element to the Element overload.
        return referenceElement(Objects.requireNonNull(component)
                .getElement());
    }

    /**
     * Returns the host element this context is bound to.
     *
     * @return the host element
     */
    Element getHost();

    /**
     * Requests a re-sync of the configuration built with this context.
     */
    void scheduleSync();
}
