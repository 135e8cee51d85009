package com.vaadin.flow.internal;

import com.vaadin.flow.function.SerializableFunction;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches a value computed from a type, once per type.
 *
 * @param <C>
 *            the types the values are computed from
 * @param <T>
 *            the type of the values
 */
public final class ReflectionCache<C, T> implements Serializable {

    private final Map<Class<?>, T> values = new ConcurrentHashMap<>();
    private final SerializableFunction<Class<? extends C>, T> valueProvider;

    private ReflectionCache(
            SerializableFunction<Class<? extends C>, T> valueProvider) {
        this.valueProvider = valueProvider;
    }

    /**
     * Creates a cache that is to be cleared before a hotswap, so that a
     * changed type is computed again. This code has no hotswap, so the values
     * stay.
     *
     * @param valueProvider
     *            computes the value of a type, not {@code null}
     * @param <C>
     *            the types the values are computed from
     * @param <T>
     *            the type of the values
     * @return the cache
     */
    public static <C, T> ReflectionCache<C, T> clearedBeforeHotswap(
            SerializableFunction<Class<? extends C>, T> valueProvider) {
        return new ReflectionCache<>(valueProvider);
    }

    /**
     * Gets the value of the type, computing it on first use.
     *
     * @param type
     *            the type, not {@code null}
     * @return the value
     */
    @SuppressWarnings("unchecked")
    public T get(Class<? extends C> type) {
        return values.computeIfAbsent(type,
                key -> valueProvider.apply((Class<? extends C>) key));
    }
}
