package com.vaadin.flow.component.trigger;

import java.io.Serializable;

/**
 * A typed value source read on the client when a trigger fires.
 *
 * @param <T>
 *            the value type of the output
 *
 * @see AbstractOutput
 * @see PropertyOutput
 */
public interface Output<T> extends Serializable {
}
