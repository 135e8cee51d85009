package com.vaadin.flow.internal;

import java.util.List;

/**
 * Tells the frames of an application apart from those of the framework and
 * the JDK.
 */
public final class StackTraceUtil {

    private static final List<String> NON_APPLICATION_PACKAGES = List.of(
            "com.vaadin.flow.", "java.", "javax.", "jdk.", "sun.",
            "com.sun.");

    private StackTraceUtil() {
    }

    /**
     * Checks whether the class belongs to the application rather than to the
     * framework or the JDK.
     *
     * @param className
     *            the fully qualified class name
     * @return {@code true} for an application class
     */
    public static boolean isApplicationClass(String className) {
        return NON_APPLICATION_PACKAGES.stream()
                .noneMatch(className::startsWith);
    }
}
