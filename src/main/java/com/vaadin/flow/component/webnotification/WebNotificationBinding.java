package com.vaadin.flow.component.webnotification;

import com.vaadin.flow.component.trigger.internal.RequestWebNotificationPermissionAction;
import com.vaadin.flow.component.trigger.internal.Trigger;

import java.io.Serializable;
import java.util.Objects;

/**
 * Builder for how a {@link WebNotification} is bound to a trigger.
 * <p>
 * Obtain it via
 * {@link WebNotification#onClick(com.vaadin.flow.component.Component)}. All
 * notification bindings are user-activation bound, enforced by the API.
 */
public final class WebNotificationBinding implements Serializable {

    private final Trigger trigger;

    /**
     * Package-private: a binding is obtained only through WebNotification.onClick.
     */
    WebNotificationBinding(Trigger trigger) {
        this.trigger = Objects.requireNonNull(trigger);
    }

    /**
     * Requests web notification permission from the user when the trigger
     * fires. See {@link WebNotification} for the usage example.
     * <p>
     * If permission has already been granted or denied, the prompt is not shown.
     */
    public void requestPermission() {
        // Each call adds a new action. The permission request runs in the browser when the trigger
        // fires, not when this method runs.
        trigger.triggers(new RequestWebNotificationPermissionAction());
    }

}
