package com.vaadin.flow.component.internal;

import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.webnotification.WebNotificationPermission;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.internal.StateTree;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.shared.Registration;
import com.vaadin.flow.signals.Signal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
/**
 * The internal state of a {@link UI}: its session, its state tree and the
 * JavaScript it has queued for the browser.
 */
public class UIInternals implements Serializable {

    private static final String PERMISSION_CHANGE = "vaadin-web-notification-permission-change";

    private final UI ui;
    private final StateTree stateTree;
    private VaadinSession session;
    private String appId;
    private List<PendingJavaScriptInvocation> pendingInvocations = new ArrayList<>();
    private final List<SerializableConsumer<DetachEvent>> detachListeners = new ArrayList<>();
    private WebNotificationPermission webNotificationPermission = WebNotificationPermission.UNKNOWN;
    private boolean webNotificationPermissionWired;

    /**
     * Creates the internals of the given UI.
     *
     * @param ui
     *            the UI, not {@code null}
     */
    public UIInternals(UI ui) {
        this.ui = ui;
        stateTree = new StateTree(ui);
    }

    /**
     * Gets the session the UI belongs to.
     *
     * @return the session, or {@code null} if the UI is detached
     */
    public VaadinSession getSession() {
        return session;
    }

    /**
     * Sets the session the UI belongs to. Setting {@code null} detaches the
     * UI and runs its detach listeners.
     *
     * @param session
     *            the session, or {@code null} to detach the UI
     */
    public void setSession(VaadinSession session) {
        boolean detaching = session == null && this.session != null;
        this.session = session;
        if (detaching) {
            DetachEvent event = new DetachEvent(ui);
            List.copyOf(detachListeners).forEach(listener -> listener.accept(event));
        }
    }

    /**
     * Adds a listener that runs when the UI is detached.
     *
     * @param listener
     *            the listener, not {@code null}
     * @return a registration for removing the listener
     */
    public Registration addDetachListener(
            SerializableConsumer<DetachEvent> listener) {
        detachListeners.add(listener);
        return () -> detachListeners.remove(listener);
    }

    /**
     * Gets the state tree of the UI.
     *
     * @return the state tree
     */
    public StateTree getStateTree() {
        return stateTree;
    }

    /**
     * Sets the id of the application with the number of the UI instance,
     * such as {@code myapp-123}.
     *
     * @param fullAppId
     *            the application id with the instance number
     */
    public void setFullAppId(String fullAppId) {
        // The instance number is dropped, so every UI of the app shares the id.
        appId = fullAppId.replaceFirst("-\\d+$", "");
    }

    /**
     * Gets the id of the application, without the number of the UI
     * instance.
     *
     * @return the application id, or {@code null} if not set
     */
    public String getAppId() {
        return appId;
    }

    /**
     * Queues a JavaScript invocation to send to the browser.
     *
     * @param invocation
     *            the invocation, not {@code null}
     */
    public void addJavaScriptInvocation(PendingJavaScriptInvocation invocation) {
        pendingInvocations.add(invocation);
    }

    /**
     * Gets the queued invocations that are not canceled and clears the
     * queue, marking them sent to the browser.
     *
     * @return the invocations to send, in the order they were queued
     */
    public List<PendingJavaScriptInvocation> dumpPendingJavaScriptInvocations() {
        List<PendingJavaScriptInvocation> sent = pendingInvocations.stream()
                .filter(PendingJavaScriptInvocation::setSentToBrowser)
                .toList();
        pendingInvocations = new ArrayList<>();
        return sent;
    }

    /**
     * Checks whether the UI listens for changes of the web notification
     * permission.
     *
     * @return {@code true} once the listener is in place
     */
    public boolean isWebNotificationPermissionWired() {
        return webNotificationPermissionWired;
    }

    /**
     * Starts listening for the changes of the web notification permission
     * that the browser reports, unless already listening.
     */
    public void ensureWebNotificationPermissionWired() {
        if (webNotificationPermissionWired) {
            return;
        }
        webNotificationPermissionWired = true;
        ui.getElement().addEventListener(PERMISSION_CHANGE,
                event -> setWebNotificationPermissionFromClient(event
                        .getEventData().get("event.detail").asString()))
                .addEventData("event.detail");
    }

    /**
     * Sets the web notification permission by the name the browser reports.
     * A name that no permission has is ignored.
     *
     * @param permission
     *            the name of the permission
     */
    public void setWebNotificationPermissionFromClient(String permission) {
        for (WebNotificationPermission known : WebNotificationPermission
                .values()) {
            if (known.name().equals(permission)) {
                webNotificationPermission = known;
            }
        }
    }

    /**
     * Gets a read-only signal with the web notification permission.
     *
     * @return the signal, {@link WebNotificationPermission#UNKNOWN} until
     *         the browser reports the permission
     */
    public Signal<WebNotificationPermission> getWebNotificationPermissionSignalReadOnly() {
        return () -> webNotificationPermission;
    }

    /**
     * A call of JavaScript for the browser to run.
     */
    public static class JavaScriptInvocation implements Serializable {
        private final Element owner;
        private final String expression;
        private final List<Object> parameters;

        /**
         * Creates an invocation.
         *
         * @param owner
         *            the element that is {@code this} when the expression
         *            runs
         * @param expression
         *            the JavaScript expression, with the parameters as
         *            {@code $0}, {@code $1}, ...
         * @param parameters
         *            the parameters
         */
        public JavaScriptInvocation(Element owner, String expression,
                List<Object> parameters) {
            this.owner = owner;
            this.expression = expression;
            this.parameters = parameters;
        }

        /**
         * Gets the element that is {@code this} when the expression runs.
         *
         * @return the element
         */
        public Element getOwner() {
            return owner;
        }

        /**
         * Gets the JavaScript expression.
         *
         * @return the expression
         */
        public String getExpression() {
            return expression;
        }

        /**
         * Gets the parameters, as the call gave them.
         *
         * @return the parameters
         */
        public List<Object> getParameters() {
            return parameters;
        }
    }
}
