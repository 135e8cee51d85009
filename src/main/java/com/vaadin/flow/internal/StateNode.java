package com.vaadin.flow.internal;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The server-side state of an element, held in features by their type, and
 * its place in the {@link StateTree} of a UI.
 */
public class StateNode implements Serializable {

    private final Map<Class<?>, Object> features = new HashMap<>();
    private StateNode parent;
    private StateTree owner;

    /**
     * Gets the feature of the given type, creating it on first use.
     *
     * @param type
     *            the feature type, a class with a no-argument constructor
     * @param <T>
     *            the feature type
     * @return the feature
     */
    public <T> T getFeature(Class<T> type) {
        return type.cast(features.computeIfAbsent(type, key -> {
            try {
                return key.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(
                        key.getName() + " is not a node feature", e);
            }
        }));
    }

    /**
     * Sets the node this node is a child of.
     *
     * @param parent
     *            the parent, or {@code null} to remove this node from its
     *            parent
     */
    public void setParent(StateNode parent) {
        this.parent = parent;
    }

    /**
     * Makes this node the root of the given tree.
     *
     * @param owner
     *            the tree
     */
    public void setOwner(StateTree owner) {
        this.owner = owner;
    }

    /**
     * Gets the tree this node is attached to, through its root.
     *
     * @return the tree, or {@code null} if the node is not attached
     */
    public StateTree getOwner() {
        return parent == null ? owner : parent.getOwner();
    }
}
