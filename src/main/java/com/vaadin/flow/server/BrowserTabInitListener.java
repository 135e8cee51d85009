package com.vaadin.flow.server;

import java.io.Serializable;

/**
 * A listener that is invoked when a new browser tab initiates a connection to
 * the server.
 *
 * @see BrowserTabInitEvent
 */
@FunctionalInterface
public interface BrowserTabInitListener extends Serializable {

    /**
     * Invoked when a new browser tab initiates a connection to the server.
     *
     * @param event
     *            the browser tab init event
     */
    void browserTabInit(BrowserTabInitEvent event);
}
