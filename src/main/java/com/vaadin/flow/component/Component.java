package com.vaadin.flow.component;

import com.vaadin.flow.dom.Element;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A server-side part of the UI, backed by an {@link Element}.
 */
public abstract class Component implements Serializable {

    private final Element element;

    /**
     * Data stored by {@link ComponentUtil}, keyed by its type.
     */
    final Map<Class<?>, Object> data = new HashMap<>();

    /**
     * Creates a component whose element has the tag named by the
     * {@link Tag} annotation of the class.
     */
    protected Component() {
        Tag tag = getClass().getAnnotation(Tag.class);
        if (tag == null) {
            throw new IllegalStateException(getClass().getName()
                    + " has no @" + Tag.class.getSimpleName()
                    + " to create its element with");
        }
        element = new Element(tag.value());
    }

    /**
     * Creates a component backed by the given element.
     *
     * @param element
     *            the element, not {@code null}
     */
    protected Component(Element element) {
        this.element = Objects.requireNonNull(element);
    }

    /**
     * Gets the element of this component.
     *
     * @return the element, never {@code null}
     */
    public Element getElement() {
        return element;
    }
}
