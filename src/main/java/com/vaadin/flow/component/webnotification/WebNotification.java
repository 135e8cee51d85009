package com.vaadin.flow.component.webnotification;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.UIDetachedException;
import com.vaadin.flow.component.internal.UIInternals;
import com.vaadin.flow.component.page.PendingJavaScriptResult;
import com.vaadin.flow.component.trigger.internal.ClickTrigger;
import com.vaadin.flow.internal.nodefeature.ReturnChannelRegistration;
import com.vaadin.flow.js.JsDefinition;
import com.vaadin.flow.js.JsExpression;
import com.vaadin.flow.js.JsInvokers;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.signals.Signal;

import java.io.Serializable;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays OS-level web notifications from the current UI, using the browser's
 * {@code Notification} API.
 * <p>
 * Unlike the in-page {@code Notification} component, these notifications
 * appear outside the browser window and can reach a user who is on a different
 * tab. The UI must be open in a supporting browser at the time the
 * notification is shown.
 * <pre>
 *     WebNotificationHandle handle = WebNotification.show(
 *             "Approve deployment to production?",
 *             WebNotificationOptions.builder().tag("deployment")
 *                     .renotify(true).build());
 *
 *     handle.addClickListener(() -&gt; {
 *         // the user clicked the notification; focus this UI
 *     });
 *     handle.addErrorListener(error -&gt; {
 *         // the notification could not be shown; inspect the error reason
 *     });
 *
 *     // ... the work is done, the notification is now stale
 *     handle.close();
 * </pre>
 * <p>
 * Events are wired server-side, so there is rarely a need to {@code close()}
 * just to clear a callback: a handle also stops reporting once the UI detaches
 * or the notification is displaced from the bounded set of tracked handles
 * (the oldest is evicted once a UI tracks more than
 * {@link WebNotificationHandle#MAX_TRACKED_PER_UI} live handles). A displaced
 * handle is closed before it is forgotten, so its OS notification is removed
 * rather than orphaned; it simply stops delivering events.
 * <p>
 * The server cannot request notification permission directly (browsers require
 * a user gesture). Bind the request to a click on a component instead:
 * <pre>
 *     WebNotification.onClick(button).requestPermission();
 * </pre>
 */
public final class WebNotification implements Serializable {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(WebNotification.class);

    private static final String UI_NOT_NULL = "ui must not be null";

    /**
     * A shared default with every field unset; renotify is false, so validation passes.
     */
    private static final WebNotificationOptions DEFAULT_OPTIONS = WebNotificationOptions
            .builder().build();

    /**
     * Only static entry points; never instantiated.
     */
    private WebNotification() {
    }

    /**
     * Starts building a binding that does something when {@code component}'s
     * {@code click} event fires.
     * <p>
     * The most common example is
     * {@link WebNotificationBinding#requestPermission()}, which asks the user
     * for web notification permission when the component is clicked.
     *
     * @param component
     *            the component whose click event fires the trigger, not
     *            {@code null}
     * @return a web notification binding for the given component
     */
    public static WebNotificationBinding onClick(Component component) {
        // Fails at the call site before any ClickTrigger is built.
        Objects.requireNonNull(component, "component must not be null");
        return new WebNotificationBinding(new ClickTrigger(component));
    }

    /**
     * Gets a signal with the web notification permission for the current UI.
     * <p>
     * See {@link WebNotificationPermission} for each state's constraints.
     *
     * @return a signal with the current web notification permission
     * @throws UIDetachedException
     *             if the current UI is detached
     */
    public static Signal<WebNotificationPermission> permissionSignal() {
        return permissionSignal(UI.getCurrentOrThrow());
    }

    /**
     * Gets a signal with the web notification permission for {@code ui}.
     * <p>
     * See {@link WebNotificationPermission} for each state's constraints. To
     * reset {@link WebNotificationPermission#DENIED}, the user must reverse the
     * block in browser settings and reload the page; the signal then reflects
     * the new state.
     *
     * @param ui
     *            the UI to read permission for, not {@code null}
     * @return a signal with the current web notification permission
     * @throws NullPointerException
     *             if {@code ui} is {@code null}
     * @throws UIDetachedException
     *             if {@code ui} is detached
     */
    public static Signal<WebNotificationPermission> permissionSignal(UI ui) {
        Objects.requireNonNull(ui, UI_NOT_NULL);
        UIInternals internals = ui.getInternals();
        VaadinSession session = internals.getSession();
        // A UI without a session counts as detached, and this check comes before any wiring is
        // attempted.
        if (session == null) {
            throw new UIDetachedException();
        }
        // Wiring is skipped once it is in place, so repeated calls only return the signal.
        if (!internals.isWebNotificationPermissionWired()) {
            // The wiring touches UI state, so it runs under the session lock either way; this
            // branch avoids queuing a task through access when the lock is already held.
            if (!session.hasLock()) {
                // Not holding the session lock: wire it through access.
                ui.access(internals::ensureWebNotificationPermissionWired);
            } else {
                // Already holding the session lock: wire it directly.
                internals.ensureWebNotificationPermissionWired();
            }
        }
        // This is a read-only view, so callers can observe permission changes but cannot set them.
        return internals.getWebNotificationPermissionSignalReadOnly();
    }

    /**
     * Shows a web notification with {@code title} for the current UI.
     *
     * @param title
     *            the notification title, not {@code null}
     * @return a handle to the notification, for attaching listeners and closing
     *         it
     */
    public static WebNotificationHandle show(String title) {
        // Uses the default options: no body, icon or tag, and every flag false.
        return show(title, DEFAULT_OPTIONS, UI.getCurrentOrThrow());
    }

    /**
     * Shows a web notification with {@code title} in the UI identified by
     * {@code ui}.
     *
     * @param title
     *            the notification title, not {@code null}
     * @param ui
     *            the UI to show the notification in, not {@code null}
     * @return a handle to the notification, for attaching listeners and closing
     *         it
     */
    public static WebNotificationHandle show(String title, UI ui) {
        return show(title, DEFAULT_OPTIONS, ui);
    }

    /**
     * Shows a web notification with {@code title} for the current UI.
     *
     * @param title
     *            the notification title, not {@code null}
     * @param options
     *            the notification options, not {@code null}
     * @return a handle to the notification, for attaching listeners and closing
     *         it
     */
    public static WebNotificationHandle show(String title,
            WebNotificationOptions options) {
        return show(title, options, UI.getCurrentOrThrow());
    }

    /**
     * Shows a web notification with {@code title} in the UI identified by
     * {@code ui}.
     *
     * @param title
     *            the notification title, not {@code null}
     * @param options
     *            the notification options, not {@code null}
     * @param ui
     *            the UI to show the notification in, not {@code null}
     * @return a handle to the notification, for attaching listeners and closing
     *         it
     */
    public static WebNotificationHandle show(String title,
            WebNotificationOptions options, UI ui) {
        // All three are checked before the handle is created, because creating it already
        // registers the handle and sends the show call.
        Objects.requireNonNull(title, "title must not be null");
        Objects.requireNonNull(options, "options must not be null");
        Objects.requireNonNull(ui, UI_NOT_NULL);
        // The constructor tracks the handle and issues the client call, so there is no separate
        // show step.
        return new WebNotificationHandle(ui, title, options);
    }

    /**
     * Closes open notifications with the given {@code tag} for the current UI.
     *
     * @param tag
     *            the tag the notifications were shown with, not {@code null}
     */
    public static void closeByTag(String tag) {
        closeByTag(tag, UI.getCurrentOrThrow());
    }

    /**
     * Closes open notifications with the given {@code tag} in the UI identified
     * by {@code ui}.
     *
     * @param tag
     *            the tag the notifications were shown with, not {@code null}
     * @param ui
     *            the UI the notifications were shown in, not {@code null}
     */
    public static void closeByTag(String tag, UI ui) {
        Objects.requireNonNull(tag, "tag must not be null");
        Objects.requireNonNull(ui, UI_NOT_NULL);
        // The app id is sent with the tag, as it is with show. Client failures are only logged at
        // debug level and never reach the caller.
        ui.getElement().executeJs(WebNotificationJs.class)
                .closeByTag(tag, ui.getInternals().getAppId())
                .then(ignored -> {
                }, err -> LOGGER
                        .debug("Client-side webNotification.closeByTag failed: "
                                + "{}", err));
    }

    /**
     * Each method maps to a client bridge function. Each returns a PendingJavaScriptResult so the
     * caller can attach failure handling.
     */
    @JsDefinition
    public interface WebNotificationJs extends JsInvokers {

        /**
         * $2 is this handle's key and $3 the UI's shared return channel. The callback puts the key
         * first, so an error arrives as [key, "error", reason, message] and can be routed back to
         * its handle.
         */
        @JsExpression("window.Vaadin.Flow.webNotification.show($0, $1, "
                + "(type, reason, message) => $3($2, type, reason, message), "
                + "{ key: $2, appId: $4 })")
        PendingJavaScriptResult show(String title, WebNotificationOptions options,
                String key, ReturnChannelRegistration registration,
                String appId);

        @JsExpression("window.Vaadin.Flow.webNotification.close($0)")
        PendingJavaScriptResult close(String key);

        @JsExpression("window.Vaadin.Flow.webNotification.closeByTag($0, $1)")
        PendingJavaScriptResult closeByTag(String tag, String appId);
    }

}
