package com.vaadin.flow.js;

import java.io.Serializable;
import java.util.Objects;

/**
 * Marker interface for defining multiple JavaScript snippets in one interface.
 * 
 */
public interface JsSnippets extends Serializable {

    /**
     * Creates an instance of the provided JavaScript snippets definition.
     * <p>
     * JavaScript snippets must be defined as {@link JsExpression} annotated
     * methods in an interface.
     *
     * @param definitionType
     *            the JavaScript snippets definition type, not null
     * @param <T>
     *            defines the type of the JavaScript snippets to initialize
     * @return a new instance of the defined JavaScript snippets
     */
    static <T extends JsSnippets> T of(Class<T> definitionType) {
        // Fails fast with a readable message before any proxy is built for the type.
        Objects.requireNonNull(definitionType,
                "Definition type cannot be null");
        return JsDefinitionProxy.createSnippets(definitionType);
    }
}
