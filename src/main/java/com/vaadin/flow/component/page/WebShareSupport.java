package com.vaadin.flow.component.page;

/**
 * Enumeration of possible states regarding support for the <code>Web Share
 * API</code> in the browser.
 */
public enum WebShareSupport {
    /**
     *The support of the <code>Web Share API</code> is not known yet.
     */
    UNKNOWN,
    /**
     *The support of the <code>Web Share API</code> is available/supported by the browser.
     */
    SUPPORTED,
    /**
     *The support of the <code>Web Share API</code> is not available/supported by the browser.
     */
    UNSUPPORTED;
}
