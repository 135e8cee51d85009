package com.vaadin.flow.component.trigger.internal;

import com.vaadin.flow.dom.JsFunction;
import com.vaadin.flow.js.JsDefinition;
import com.vaadin.flow.js.JsExpression;
import com.vaadin.flow.js.JsSnippets;

import java.util.Objects;

/**
 * An {@link Input} of a string fixed on the server.
 */
public class LiteralInput implements Input<String> {

    private static final LiteralInputJs LITERAL_INPUT_JS = JsSnippets
            .of(LiteralInputJs.class);

    private final String value;

    /**
     * Creates an input of the given string.
     *
     * @param value
     *            the string, not {@code null}
     */
    public LiteralInput(String value) {
        this.value = Objects.requireNonNull(value);
    }

    @Override
    public JsFunction toJs(Trigger trigger) {
        return LITERAL_INPUT_JS.literal(value);
    }

    @JsDefinition
    public interface LiteralInputJs extends JsSnippets {
        @JsExpression("return $0;")
        JsFunction literal(String value);
    }
}
