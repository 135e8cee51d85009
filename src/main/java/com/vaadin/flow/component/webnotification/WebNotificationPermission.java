package com.vaadin.flow.component.webnotification;

/**
 * The permission state for web notifications in the user's browser.
 * <p>
 * These mirror the browser's {@code Notification.permission} values. Each state
 * imposes constraints on how and when a web notification can be shown.
 */
public enum WebNotificationPermission {
    /**
     * The permission state is not known yet or could not be determined.
     */
    UNKNOWN,
    /**
     * Permission has not been granted or denied yet. A permission request can
     * be made in response to a user gesture to show the browser's permission
     * prompt.
     */
    PROMPT,

    /**
     * Permission has been granted; web notifications can be shown.
     */
    GRANTED,

    /**
     * The user blocked the permission, either by choosing "block" or via a
     * browser-managed policy.
     * <p>
     * The page cannot change this state and any attempt to prompt via
     * {@code Notification.requestPermission()} is a no-op. Recovery is
     * user-side: the user reverses the block in the browser's settings and the
     * UI must be reloaded.
     */
    DENIED,
    /**
     * The browser does not support web notifications.
     */
    UNSUPPORTED
}
