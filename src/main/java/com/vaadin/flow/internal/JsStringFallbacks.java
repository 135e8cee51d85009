package com.vaadin.flow.internal;

import java.lang.reflect.Method;

/**
 * Names the JavaScript functions that the frontend build bundles for the
 * methods of JavaScript definitions.
 */
public final class JsStringFallbacks {

    private JsStringFallbacks() {
    }

    /**
     * Gets the id of the function bundled for a method of a definition.
     *
     * @param definitionType
     *            the definition, not {@code null}
     * @param method
     *            the method, not {@code null}
     * @return the function id
     */
    public static String functionId(Class<?> definitionType, Method method) {
        return definitionType.getName() + "." + method.getName();
    }
}
