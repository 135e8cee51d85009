package com.vaadin.flow.internal;

import java.util.StringJoiner;

/**
 * Helper for implementing {@link Object#toString()} based on key-value pairs.
 * The elements are included in the order they are added.
 */
public final class ToStringBuilder {
    private final StringJoiner joiner;

    private ToStringBuilder(Object instance) {
        // Produces a string such as "Foo[a=1, b=2]", with fields in the order they were added.
        joiner = new StringJoiner(
                ", ",
                typeName(instance.getClass()) + "[",
                "]");
    }

    /**
     * Creates a new builder for the given instance.
     *
     * @param instance
     *            the object to describe, not {@code null}
     * @return a new builder
     */
    public static ToStringBuilder of(Object instance) {
        return new ToStringBuilder(instance);
    }

    /**
     * Add a field to the {@link #toString()} representation.
     *
     * @param name
     *            the name of the field, not {@code null}
     * @param value
     *            the value of the field, possibly {@code null}
     * @return the builder instance
     */
    public ToStringBuilder add(String name, Object value) {
        // A null value is rendered as "name=null". Use addIfNotNull to omit it.
        joiner.add(name + "=" + value);
        return this;
    }

    /**
     * Add a field to the {@link #toString()} representation only when the value
     * is not null.
     *
     * @param name
     *            the name of the field, not {@code null}
     * @param value
     *            the value of the field, possibly {@code null}
     * @return the builder instance
     **/
    public ToStringBuilder addIfNotNull(String name, Object value) {
        return (value != null ? add(name, value) : this);
    }

    /**
     * Add a value to the {@link #toString()} representation.
     *
     * @param value
     *            the value to add, possibly {@code null}
     * @return the builder instance
     */
    public ToStringBuilder addValue(Object value) {
        joiner.add(String.valueOf(value));
        return this;
    }

    @Override
    public String toString() {
        return joiner.toString();
    }

    /**
     * Anonymous classes have an empty simple name, so the loop walks up to a named type. The loop
     * ends at Object at the latest, whose simple name is never empty.
     */
    private static String typeName(Class<?> clazz) {
        var current = clazz;
        while (current.getSimpleName().isEmpty()) {
            var interfaces = current.getInterfaces();
            // An anonymous class that directly extends Object and implements an interface is named
            // after its first interface. For example, new Runnable() {} gives "Runnable[...]",
            // while an anonymous ArrayList subclass gives "ArrayList[...]".
            if (current.getSuperclass() != Object.class
                    || interfaces.length == 0) {
                current = current.getSuperclass();
            } else {
                current = interfaces[0];
            }
        }
        return current.getSimpleName();
    }
}
