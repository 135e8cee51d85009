package com.vaadin.flow.component.trigger.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vaadin.flow.component.internal.UIInternals;
import com.vaadin.flow.dom.JsFunction;
import com.vaadin.flow.js.JsCall;

import java.util.Objects;

public final class TriggerTestUtil {

    private TriggerTestUtil() {
    }

    /** The method name of the declared call of fn, which must be of definition. */
    public static String snippetOf(Class<?> definition, JsFunction fn) {
        JsCall call = Objects.requireNonNull(fn.getDeclaredCall(), fn::toString);
        assertEquals(definition, call.definitionType());
        return call.methodName();
    }

    /** The install function among the parameters of the invocation. */
    public static JsFunction installFn(UIInternals.JavaScriptInvocation invocation) {
        return invocation.getParameters().stream()
                .filter(JsFunction.class::isInstance)
                .map(JsFunction.class::cast).findFirst().orElseThrow();
    }
}
