package com.vaadin.flow.component.webnotification;

import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.function.SerializableRunnable;
import com.vaadin.flow.internal.nodefeature.ReturnChannelMap;
import com.vaadin.flow.internal.nodefeature.ReturnChannelRegistration;
import com.vaadin.flow.shared.Registration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;

/**
 * A handle for an issued web notification, returned by the
 * {@code WebNotification.show} overloads.
 * <p>
 * A handle stops reporting once the UI detaches, or once it is evicted because
 * more than {@link #MAX_TRACKED_PER_UI} handles are tracked per UI.
 */
public final class WebNotificationHandle implements Serializable {

    /**
     * The maximum number of handles tracked per UI.
     * <p>
     * Once more than this many are live, the oldest is evicted: its notification
     * is closed and it stops reporting events.
     */
    static final int MAX_TRACKED_PER_UI = 50;

    private static final Logger LOGGER = LoggerFactory
            .getLogger(WebNotificationHandle.class);

    private final UI ui;
    private final String key = UUID.randomUUID().toString();
    private final List<SerializableRunnable> clickListeners = new ArrayList<>();
    private final List<SerializableRunnable> closeListeners = new ArrayList<>();
    private final List<SerializableConsumer<WebNotificationError>> errorListeners = new ArrayList<>();
    /**
     * Cleared only by fail or stopTracking, and each of them acts only while this is set. A handle
     * therefore reports either an error or a close, never both, and after that close() does
     * nothing.
     */
    private boolean tracked = true;

    WebNotificationHandle(UI ui, String title, WebNotificationOptions options) {
        this.ui = ui;
        // Tracking comes before the client call. Any eviction of the oldest handle happens first,
        // and the new key is already registered when its events arrive.
        TrackedHandles tracker = TrackedHandles.of(ui);
        tracker.add(this);
        ui.getElement().executeJs(WebNotification.WebNotificationJs.class)
                .show(title, options, key, tracker.channel, ui.getInternals().getAppId())
                .then(ignored -> {
                }, err -> {
                    LOGGER.debug(
                            "Client-side webNotification.show failed: {}", err);
                    // A bridge failure becomes an UNKNOWN error and ends tracking, just like a
                    // client-reported error.
                    fail(new WebNotificationError(WebNotificationError.Reason.UNKNOWN, "Client-side webNotification bridge failure: " + err));
                });
    }

    /**
     * Adds a listener that is invoked when the user clicks the notification.
     *
     * @param listener
     *            the listener to add, not {@code null}
     * @return a registration for removing the listener
     */
    public Registration addClickListener(SerializableRunnable listener) {
        return add(clickListeners, listener);
    }

    /**
     * Adds a listener that is invoked when the notification is closed.
     * <p>
     * It is also invoked when the handle stops being tracked, for example when
     * the UI detaches or the handle is evicted.
     *
     * @param listener
     *            the listener to add, not {@code null}
     * @return a registration for removing the listener
     */
    public Registration addCloseListener(SerializableRunnable listener) {
        return add(closeListeners, listener);
    }

    /**
     * Adds a listener that is invoked when the client reports an error for the
     * notification or the client-side call fails.
     *
     * @param listener
     *            the listener to add, not {@code null}
     * @return a registration for removing the listener
     */
    public Registration addErrorListener(
            SerializableConsumer<WebNotificationError> listener) {
        return add(errorListeners, listener);
    }

    /**
     * Closes the notification.
     * <p>
     * A no-op if the notification has stopped reporting (it was already closed,
     * failed, or was evicted, or the UI detached).
     */
    public void close() {
        // This does not end tracking. The handle stops reporting when the client sends its "close"
        // event.
        if (!tracked) {
            return;
        }
        ui.getElement().executeJs(WebNotification.WebNotificationJs.class).close(key)
                .then(ignored -> {}, err -> {
                    LOGGER.debug("Client-side webNotification.close failed: "
                            + "{}", err);
                });
    }

    private static <T> Registration add(List<T> listeners, T listener) {
        Objects.requireNonNull(listener, "listener must not be null");
        listeners.add(listener);
        // Removes the first equal entry, so a listener added twice needs two removals.
        return () -> listeners.remove(listener);
    }

    private void dispatch(ArrayNode args) {
        String type = args.get(0).asString();
        switch (type) {
            // Listeners run on a copy, so a listener may remove itself through its registration
            // while events are dispatched.
            case "click" -> List.copyOf(clickListeners).forEach(Runnable::run);
            case "close" -> stopTracking();
            case "error" -> fail(readError(args));
            default -> LOGGER.debug(
                    "Unknown web notification event from client: {}", type);
        }
    }

    private static WebNotificationError readError(ArrayNode args) {
        JsonNode reason = args.get(1);
        JsonNode message = args.get(2);
        WebNotificationError.Reason parsed;
        try {
            // A missing or unrecognized reason falls back to UNKNOWN.
            parsed = reason == null ? WebNotificationError.Reason.UNKNOWN
                    : WebNotificationError.Reason.valueOf(reason.asString());
        } catch (IllegalArgumentException e) {
            parsed = WebNotificationError.Reason.UNKNOWN;
        }
        // A missing or JSON null message becomes "".
        return new WebNotificationError(parsed, message == null || message.isNull()
                ? "" : message.asString());
    }

    private void fail(WebNotificationError error) {
        if (!tracked) {
            return;
        }
        tracked = false;
        TrackedHandles.of(ui).remove(this);
        List.copyOf(errorListeners).forEach(listener -> listener.accept(error));
    }

    /** Stops reporting without closing. Idempotent. */
    private void stopTracking() {
        if (!tracked) {
            return;
        }
        tracked = false;
        TrackedHandles.of(ui).remove(this);
        List.copyOf(closeListeners).forEach(Runnable::run);
    }

    /**
     * Server-side bookkeeping and return-channel dispatch for a UI's tracked
     * web notification handles. Stored as {@link ComponentUtil component data}.
     */
    private static final class TrackedHandles implements Serializable {

        private final LinkedHashMap<String, WebNotificationHandle> handles = new LinkedHashMap<>();
        private final ReturnChannelRegistration channel;

        /**
         * A single return channel per UI, shared by every handle it tracks.
         */
        private TrackedHandles(UI ui) {
            channel = ui.getElement().getNode()
                    .getFeature(ReturnChannelMap.class)
                    .registerChannel(this::dispatch);
        }

        private static TrackedHandles of(UI ui) {
            TrackedHandles tracker = ComponentUtil.getData(ui,
                    TrackedHandles.class);
            if (tracker == null) {
                TrackedHandles created = new TrackedHandles(ui);
                ComponentUtil.setData(ui, TrackedHandles.class, created);
                // Registered only when the tracker is created, so once per UI. It iterates a copy
                // because stopTracking removes entries from the map.
                ui.addDetachListener(event -> List
                        .copyOf(created.handles.values())
                        .forEach(WebNotificationHandle::stopTracking));
                tracker = created;
            }
            return tracker;
        }

        private void add(WebNotificationHandle handle) {
            handles.put(handle.key, handle);
            // Insertion order makes the first entry the oldest: adding the 51st live handle evicts
            // the one added first.
            if (handles.size() > MAX_TRACKED_PER_UI) {
                WebNotificationHandle oldest = handles.values().iterator()
                        .next();
                // Close the evicted notification so it is not left orphaned
                // on the client.
                oldest.close();
                // close() must come before this line, because it returns early once the handle is
                // untracked.
                oldest.stopTracking();
            }
        }

        private void remove(WebNotificationHandle handle) {
            handles.remove(handle.key);
        }

        private void dispatch(ArrayNode args) {
            String key = args.get(0).asString();
            WebNotificationHandle handle = handles.get(key);
            if (handle == null) {
                LOGGER.debug(
                        "Ignoring an event for a web notification that is no "
                                + "longer tracked: {}",
                        args);
                return;
            }
            // Copies the event and drops the key, so the handle sees [type, reason, message]; for
            // example, [key, "click"] becomes ["click"].
            ArrayNode event = args.deepCopy();
            event.remove(0);
            handle.dispatch(event);
        }
    }
}
