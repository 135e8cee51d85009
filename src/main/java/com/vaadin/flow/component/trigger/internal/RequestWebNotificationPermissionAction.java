package com.vaadin.flow.component.trigger.internal;

import com.vaadin.flow.dom.JsFunction;
import com.vaadin.flow.js.JsDefinition;
import com.vaadin.flow.js.JsExpression;
import com.vaadin.flow.js.JsSnippets;

/**
 * An action that requests web notification permission from the user.
 * <p>
 * If the permission is already granted or denied, no prompt is shown.
 */
public class RequestWebNotificationPermissionAction extends Action {

    /**
     * Built once and shared by every instance, since the snippet holds no per-trigger state.
     */
    private static final RequestWebNotificationPermissionJs REQUEST_PERMISSION_JS = JsSnippets
            .of(RequestWebNotificationPermissionJs.class);

    @Override
    protected JsFunction toJs(Trigger trigger) {
        // The trigger is not used: the same function runs on every firing, within the click that
        // fired it.
        return REQUEST_PERMISSION_JS.requestPermission();
    }

    @JsDefinition
    public interface RequestWebNotificationPermissionJs extends JsSnippets {
        @JsExpression("window.Vaadin.Flow.webNotification.requestPermission()")
        JsFunction requestPermission();
    }
}
