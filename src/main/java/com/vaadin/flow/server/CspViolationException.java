package com.vaadin.flow.server;

/**
 * Exception thrown when code would violate a Content Security Policy without
 * 'unsafe-eval'.
 */
public class CspViolationException extends IllegalStateException {

    /**
     * Constructs an instance of the exception.
     *
     * @param message
     *            explains the violation
     */
    public CspViolationException(String message) {
        // As an unchecked IllegalStateException, it can be thrown from any API in strict mode
        // without being declared.
        super(message);
    }
}
