package com.vaadin.flow.component.trigger.internal;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.dom.JsFunction;

import java.util.Objects;

/**
 * A trigger action that applies and then removes a class from an element.
 */
public class FlashClassAction extends Action {

    private final Element target;
    private final Input<? extends String> className;

    /**
     * Creates new flash class action.
     *
     * @param target the target component, not <code>null</code>
     * @param className the string literal CSS class name to be flashed, not
     *            <code>null</code>
     */
    public FlashClassAction(Component target, String className) {
        // A null name fails with its own message before it is wrapped.
        this(target, new LiteralInput(Objects.requireNonNull(className,
                "className must not be null")));
    }

    /**
     * Creates new flash class action from an input.
     *
     * @param target the target component, not <code>null</code>
     * @param source the input to provide the CSS class name to be flashed, not
     *            <code>null</code>
     */
    public FlashClassAction(Component target, Input<? extends String> source) {
        // Only the element is kept. A null target fails here before getElement is called.
        this.target = Objects
                .requireNonNull(target, "target must not be null").getElement();
        this.className = Objects.requireNonNull(source,
                "source must not be null");
    }

    @Override
    protected JsFunction toJs(Trigger trigger) {
        // The function takes the client event and the trigger context. The input's function is
        // called with both, so the class name is resolved each time the trigger fires, not at
        // construction.
        return JsFunction
                .of("window.Vaadin.Flow.flashClass($0, $1(event, context))",
                        target, className.toJs(trigger))
                .withArguments("event", "context");
    }

}
