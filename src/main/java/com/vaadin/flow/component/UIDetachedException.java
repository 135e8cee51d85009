package com.vaadin.flow.component;

/**
 * Thrown when a UI that is not in a session is used as if it were.
 */
public class UIDetachedException extends RuntimeException {
}
