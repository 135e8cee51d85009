package com.vaadin.flow.js;

import java.io.Serializable;

/**
 * Marker interface for defining a JavaScript snippet as an interface.
 * 
 */
public interface JsSnippet extends Serializable {
}
