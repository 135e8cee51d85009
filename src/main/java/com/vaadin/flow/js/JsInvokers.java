package com.vaadin.flow.js;

import java.io.Serializable;

/**
 * Marker interface for defining extensions to existing client-side components
 * as Java APIs.
 *
 */
public interface JsInvokers extends Serializable {
}
