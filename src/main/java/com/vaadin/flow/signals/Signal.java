package com.vaadin.flow.signals;

import java.io.Serializable;

/**
 * A value that can change over time, read by its holder.
 *
 * @param <T>
 *            the type of the value
 */
@FunctionalInterface
public interface Signal<T> extends Serializable {

    /**
     * Reads the current value.
     *
     * @return the current value
     */
    T peek();
}
