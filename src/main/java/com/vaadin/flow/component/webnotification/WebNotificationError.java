package com.vaadin.flow.component.webnotification;

import java.io.Serializable;

/**
 * Why a web notification could not be shown.
 *
 * @param reason
 *            the reason
 * @param message
 *            the message of the browser, empty if it gave none
 */
public record WebNotificationError(Reason reason, String message)
        implements Serializable {

    /**
     * The reasons a web notification fails.
     */
    public enum Reason {
        /**
         * The reason is not known, or the client-side call failed.
         */
        UNKNOWN,
        /**
         * The user has not allowed web notifications.
         */
        NOT_ALLOWED
    }
}
