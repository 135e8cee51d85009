package com.vaadin.flow.component.trigger.internal;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.dom.JsFunction;
import com.vaadin.flow.internal.StateTree;
import com.vaadin.flow.js.JsDefinition;
import com.vaadin.flow.js.JsExpression;
import com.vaadin.flow.js.JsInvokers;
import com.vaadin.flow.js.JsSnippets;

import java.util.Objects;

/**
 * A {@link Trigger} that fires on a click of its host component.
 */
public class ClickTrigger implements Trigger {

    private static final ClickTriggerJs CLICK_TRIGGER_JS = JsSnippets
            .of(ClickTriggerJs.class);

    private final Component host;

    /**
     * Creates a trigger on the click of the given component.
     *
     * @param host
     *            the component, not {@code null}
     */
    public ClickTrigger(Component host) {
        this.host = Objects.requireNonNull(host);
    }

    /**
     * Installs each action's function as a click listener of the host on the
     * client, with the response to the browser.
     *
     * @param actions
     *            the actions
     * @throws IllegalStateException
     *             if the host is not attached to a UI
     */
    @Override
    public void triggers(Action... actions) {
        StateTree tree = host.getElement().getNode().getOwner();
        if (tree == null) {
            throw new IllegalStateException(
                    "The host of a trigger must be attached to a UI");
        }
        for (Action action : actions) {
            JsFunction install = CLICK_TRIGGER_JS.install(action.toJs(this),
                    "click");
            tree.beforeClientResponse(() -> host.getElement()
                    .executeJs(InstallJs.class).install(install));
        }
    }

    @JsDefinition
    public interface ClickTriggerJs extends JsSnippets {
        @JsExpression("this.addEventListener($1, $0);")
        JsFunction install(JsFunction action, String eventType);
    }

    @JsDefinition
    public interface InstallJs extends JsInvokers {
        @JsExpression("$0.call(this)")
        void install(JsFunction install);
    }
}
