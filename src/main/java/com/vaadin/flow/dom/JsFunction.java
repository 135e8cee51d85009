package com.vaadin.flow.dom;

import com.vaadin.flow.internal.CspViolationReporter;
import com.vaadin.flow.internal.ToStringBuilder;
import com.vaadin.flow.js.JsCall;
import com.vaadin.flow.js.JsSnippet;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A JavaScript function to pass to the browser, with the values it captures
 * as {@code $0}, {@code $1}, ...
 */
public final class JsFunction implements JsSnippet {

    private final @Nullable String body;
    private final List<Object> captures;
    private final List<String> arguments;
    private final @Nullable JsCall declaredCall;

    private JsFunction(@Nullable String body, List<Object> captures,
            List<String> arguments, @Nullable JsCall declaredCall) {
        this.body = body;
        this.captures = captures;
        this.arguments = arguments;
        this.declaredCall = declaredCall;
    }

    /**
     * Creates a function from JavaScript given as a string, which a Content
     * Security Policy without {@code 'unsafe-eval'} blocks.
     *
     * @param body
     *            the body of the function, not {@code null}
     * @param captures
     *            the values the body refers to as {@code $0}, {@code $1},
     *            ...
     * @return the function
     */
    public static JsFunction of(String body, Object... captures) {
        CspViolationReporter.reportStringJavaScript();
        return new JsFunction(body,
                Collections.unmodifiableList(Arrays.asList(captures)),
                List.of(), null);
    }

    /**
     * Creates a function from the call of a method of a snippet definition,
     * whose JavaScript is declared on the method.
     *
     * @param call
     *            the call, not {@code null}
     * @return the function
     */
    public static JsFunction ofDeclaredCall(JsCall call) {
        return new JsFunction(null, List.of(), List.of(), call);
    }

    /**
     * Creates a copy of this function that takes arguments of the given
     * names.
     *
     * @param names
     *            the names of the arguments
     * @return the new function
     */
    public JsFunction withArguments(String... names) {
        return new JsFunction(body, captures, List.of(names), declaredCall);
    }

    /**
     * Gets the values the function captures: those given to
     * {@link #of(String, Object...)}, or the flattened arguments of the
     * declared call.
     *
     * @return the captures
     */
    public List<Object> getCaptures() {
        return declaredCall == null ? captures
                : declaredCall.flattenArguments();
    }

    /**
     * Gets the call whose declared JavaScript this function runs.
     *
     * @return the call, or {@code null} for a function made from a string
     */
    public @Nullable JsCall getDeclaredCall() {
        return declaredCall;
    }

    @Override
    public String toString() {
        return ToStringBuilder.of(this)
                .add("body", declaredCall == null ? body
                        : declaredCall.getExpression())
                .add("arguments", arguments).add("captures", getCaptures())
                .toString();
    }
}
