package com.vaadin.flow.component.trigger;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.trigger.internal.ConfigContext;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.internal.JacksonUtils;

import java.util.Objects;

import tools.jackson.databind.node.ObjectNode;

/**
 * An {@link AbstractOutput} that reads a DOM property of a target element.
 * <p>
 * The target element is forwarded to the client as a reference obtained
 * through {@link ConfigContext#referenceElement(Element)}.
 *
 * @param <T>
 *            the Java type of the property value
 *
 * @see AbstractOutput
 * @see ConfigContext#referenceElement(Element)
 */
public class PropertyOutput<T> extends AbstractOutput<T> {

    /**
     * The type id of this output.
     */
    public static final String TYPE_ID = "flow:property";

    private final Element target;
    private final String propertyName;

    /**
     * Creates an output reading the given property of the given element.
     *
     * @param target
     *            the source element, not {@code null}
     * @param propertyName
     *            the property to read, not {@code null}
     * @param valueType
     *            the declared value type, not {@code null}
     */
    public PropertyOutput(Element target, String propertyName,
            Class<T> valueType) {
        // The base constructor checks the type id and value type first, so a null valueType fails
        // before target and propertyName are checked.
        super(TYPE_ID, valueType);
        this.target = Objects.requireNonNull(target);
        this.propertyName = Objects.requireNonNull(propertyName);
    }

    /**
     * Creates an output reading the given property of the element wrapped by
     * the given component.
     *
     * @param target
     *            the source component, not {@code null}
     * @param propertyName
     *            the property to read, not {@code null}
     * @param valueType
     *            the declared value type, not {@code null}
     */
    public PropertyOutput(Component target, String propertyName,
            Class<T> valueType) {
        // A null component fails here before getElement is called; its element then goes through
        // the element constructor's checks.
        this(Objects.requireNonNull(target).getElement(), propertyName,
                valueType);
    }

    /**
     * Gets the source element this output reads.
     *
     * @return the element, never {@code null}
     */
    public Element getTarget() {
        return target;
    }

    /**
     * Gets the property this output reads.
     *
     * @return the property name, never {@code null}
     */
    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public ObjectNode buildClientConfig(ConfigContext context) {
        // The element is sent as a reference resolved through the context.
        ObjectNode node = JacksonUtils.createObjectNode();
        // The name is sent as given, with no check beyond non-null, so an empty string reaches the
        // client too.
        node.put("property", propertyName);
        // Only the int the context returns is sent. referenceElement is called again on every
        // build. For example, if the context assigns 3 to target and the property is "value", the
        // config is {"property":"value","element":3}.
        node.put("element", context.referenceElement(target));
        return node;
    }

}
