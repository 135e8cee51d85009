package com.vaadin.flow.component;

/**
 * Stores data for a component, keyed by the type of the data.
 */
public final class ComponentUtil {

    private ComponentUtil() {
    }

    /**
     * Gets the data of the given type stored for the component.
     *
     * @param component
     *            the component, not {@code null}
     * @param type
     *            the type of the data, not {@code null}
     * @param <T>
     *            the type of the data
     * @return the stored data, or {@code null} if none is stored
     */
    public static <T> T getData(Component component, Class<T> type) {
        return type.cast(component.data.get(type));
    }

    /**
     * Stores data of the given type for the component.
     *
     * @param component
     *            the component, not {@code null}
     * @param type
     *            the type of the data, not {@code null}
     * @param value
     *            the data
     * @param <T>
     *            the type of the data
     */
    public static <T> void setData(Component component, Class<T> type,
            T value) {
        component.data.put(type, value);
    }
}
