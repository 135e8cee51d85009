package com.vaadin.flow.component.trigger;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.trigger.internal.ConfigContext;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.internal.JacksonUtils;

import java.util.Objects;

import tools.jackson.databind.node.ObjectNode;

/**
 * A {@link Trigger} defined by a client-side JavaScript expression, which is
 * forwarded to the client in the trigger configuration.
 *
 * @see Trigger#triggers(com.vaadin.flow.component.trigger.Action...)
 */
public class JsTrigger extends AbstractTrigger {

    /** The type id of this trigger. */
    public static final String TYPE_ID = "flow:js";

    private final String expression;

    /**
     * Creates a JS trigger on the given element.
     *
     * @param host
     *            the element the trigger is attached to
     * @param expression
     *            the JavaScript expression, not {@code null}
     */
    public JsTrigger(Element host, String expression) {
        super(TYPE_ID, host);
        // This check runs after super(...), so any failure in the base constructor is reported
        // before a null expression is.
        this.expression = Objects.requireNonNull(expression);
    }

    /**
     * Creates a JS trigger on the given component's element.
     *
     * @param host
     *            the component whose element hosts the trigger, not {@code null}
     * @param expression
     *            the JavaScript expression, not {@code null}
     */
    public JsTrigger(Component host, String expression) {
        // A null component fails here with a NullPointerException before its element is read; the
        // element then goes through the same checks as the element constructor.
        this(Objects.requireNonNull(host).getElement(), expression);
    }

    /**
     * Gets the JavaScript expression of this trigger.
     *
     * @return the expression, never {@code null}
     */
    public String getExpression() {
        return expression;
    }

    @Override
    public ObjectNode buildClientConfig(ConfigContext context) {
        ObjectNode node = JacksonUtils.createObjectNode();
        // The expression is sent verbatim, and the context is not used. For example, new
        // JsTrigger(el, "x > 1") yields {"expression":"x > 1"}.
        node.put("expression", expression);
        return node;
    }
}
