package com.vaadin.flow.dom;

import com.vaadin.flow.component.internal.PendingJavaScriptInvocation;
import com.vaadin.flow.component.internal.UIInternals;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.internal.StateNode;
import com.vaadin.flow.internal.StateTree;
import com.vaadin.flow.internal.nodefeature.ElementListenerMap;
import com.vaadin.flow.js.JsDefinitionProxy;
import com.vaadin.flow.js.JsInvokers;

import java.io.Serializable;

/**
 * A DOM element on the server side, whose state is kept in a
 * {@link StateNode}.
 */
public class Element implements Serializable {

    private final String tag;
    private final StateNode node = new StateNode();

    /**
     * Creates an element with the given tag.
     *
     * @param tag
     *            the tag name, not {@code null}
     */
    public Element(String tag) {
        this.tag = tag;
    }

    /**
     * Gets the state node of this element.
     *
     * @return the state node
     */
    public StateNode getNode() {
        return node;
    }

    /**
     * Appends the given elements as children of this element.
     *
     * @param children
     *            the elements to append
     * @return this element
     */
    public Element appendChild(Element... children) {
        for (Element child : children) {
            child.node.setParent(node);
        }
        return this;
    }

    /**
     * Creates an instance of the definition whose calls run their
     * JavaScript on the client with this element as {@code this}. Each call
     * queues one invocation on the UI this element is attached to.
     *
     * @param definitionType
     *            interface that extends {@link JsInvokers}, not {@code null}
     * @param <T>
     *            the definition type
     * @return the instance
     */
    public <T extends JsInvokers> T executeJs(Class<T> definitionType) {
        return JsDefinitionProxy.create(definitionType, call -> {
            StateTree tree = node.getOwner();
            if (tree == null) {
                throw new IllegalStateException("<" + tag
                        + "> is not attached to a UI to run JavaScript in");
            }
            var invocation = new PendingJavaScriptInvocation(
                    new UIInternals.JavaScriptInvocation(this,
                            call.getExpression(), call.arguments()));
            tree.getUI().getInternals().addJavaScriptInvocation(invocation);
            return invocation;
        });
    }

    /**
     * Adds a listener for the DOM events of the given type.
     *
     * @param eventType
     *            the event type, not {@code null}
     * @param listener
     *            the listener, not {@code null}
     * @return a registration for asking for event data and for removing the
     *         listener
     */
    public DomListenerRegistration addEventListener(String eventType,
            SerializableConsumer<DomEvent> listener) {
        return node.getFeature(ElementListenerMap.class).add(eventType,
                listener);
    }
}
