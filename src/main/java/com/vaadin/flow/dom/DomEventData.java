package com.vaadin.flow.dom;

import com.vaadin.flow.js.JsCall;
import com.vaadin.flow.js.JsSnippet;

import java.lang.reflect.Type;

/**
 * A snippet whose value the client sends with a DOM event.
 *
 * @param <T>
 *            the type of the value
 * @param declaredCall
 *            the call whose declared JavaScript gives the value
 * @param valueType
 *            the type the snippet is declared as
 */
public record DomEventData<T>(JsCall declaredCall, Type valueType)
        implements JsSnippet {

    /**
     * Creates event data from the call of a method of a snippet definition.
     *
     * @param call
     *            the call, not {@code null}
     * @param valueType
     *            the declared return type of the method
     * @param <T>
     *            the type of the value
     * @return the event data
     */
    public static <T> DomEventData<T> ofDeclaredCall(JsCall call,
            Type valueType) {
        return new DomEventData<>(call, valueType);
    }
}
