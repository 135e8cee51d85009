package com.vaadin.flow.function;

import java.io.Serializable;

/**
 * A {@link Runnable} that is also {@link Serializable}.
 */
@FunctionalInterface
public interface SerializableRunnable extends Runnable, Serializable {
}
