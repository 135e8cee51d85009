package com.vaadin.flow.dom;

import com.vaadin.flow.js.JsCall;
import com.vaadin.flow.js.JsSnippet;

/**
 * A snippet that tells on the client whether a DOM event is sent to the
 * server.
 *
 * @param declaredCall
 *            the call whose declared JavaScript decides
 */
public record DomEventFilter(JsCall declaredCall) implements JsSnippet {

    /**
     * Creates a filter from the call of a method of a snippet definition.
     *
     * @param call
     *            the call, not {@code null}
     * @return the filter
     */
    public static DomEventFilter ofDeclaredCall(JsCall call) {
        return new DomEventFilter(call);
    }
}
