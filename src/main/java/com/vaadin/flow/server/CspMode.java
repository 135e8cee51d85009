package com.vaadin.flow.server;

/**
 * Whether or not to throw exceptions for code causing Content Security Policy
 * violations.
 */
public enum CspMode {
    /**
     * Never throw CSP exceptions or log warnings.
     */
    OFF,
    /**
     * Do not throw CSP exception but log a warning via SLF4J.
     */
    WARN,
    /**
     * Throw a CSP exceptions on usage that would be illegal with a CSP without
     * unsafe eval.
     */
    STRICT
}
