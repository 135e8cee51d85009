package com.vaadin.flow.server.streams;

/**
 * {@code Content-Disposition} header values allowed for HTTP responses in the
 * context of a {@link DownloadResponse}.
 * <p>
 * When delivering a response's body,
 * server-defined {@code Content-Disposition} is used to
 * help the client to decide how to display the data.
 */
public enum DownloadDisposition {
    /**
     * A response whose data should be presented as part of the response
     * page.
     */
    INLINE("inline"),
    /**
     * A response that requests downloading the associated response data.
     */
    ATTACHMENT("attachment");

    /**
     * This is the exact token written into the Content-Disposition header, not the enum constant
     * name.
     */
    private final String headerValue;

    DownloadDisposition(String headerValue) {
        this.headerValue = headerValue;
    }

    /**
     * Package-private, so only code in this package reads the raw header token.
     */
    String getHeaderValue() {
        return headerValue;
    }
}
