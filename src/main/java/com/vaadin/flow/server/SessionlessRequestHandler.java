package com.vaadin.flow.server;

import java.io.IOException;
import java.io.Serializable;

/**
 * RequestHandler that does handle request without initializing a Vaadin session
 * or UI nor locking the session or UI for the duration of the request.
 *
 */
@FunctionalInterface
public interface SessionlessRequestHandler extends Serializable {

    /**
     * Handles a request without a Vaadin session.
     *
     * @param request
     *            the request to handle
     * @param response
     *            the response to write to
     * @return {@code true} if this handler has handled the request and the
     *         response has been written, {@code false} otherwise
     * @throws IOException
     *             if the request handling fails
     */
    boolean handleRequest(VaadinRequest request, VaadinResponse response)
            throws IOException;

}
