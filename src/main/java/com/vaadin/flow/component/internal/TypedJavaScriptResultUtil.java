package com.vaadin.flow.component.internal;

import com.vaadin.flow.component.page.PendingJavaScriptResult;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.function.SerializableFunction;

import java.util.concurrent.CompletableFuture;

import tools.jackson.databind.JsonNode;

/**
 * Converts the JSON results of pending JavaScript to Java types.
 */
public final class TypedJavaScriptResultUtil {

    private TypedJavaScriptResultUtil() {
    }

    /**
     * Adds handlers to the pending result that get the converted value.
     *
     * @param pending
     *            the pending result, not {@code null}
     * @param converter
     *            converts the JSON value, not {@code null}
     * @param resultHandler
     *            gets the converted value, not {@code null}
     * @param errorHandler
     *            gets the error message, or {@code null}
     * @param <T>
     *            the type converted to
     */
    public static <T> void then(PendingJavaScriptResult pending,
            SerializableFunction<JsonNode, T> converter,
            SerializableConsumer<T> resultHandler,
            SerializableConsumer<String> errorHandler) {
        pending.then(json -> resultHandler.accept(converter.apply(json)),
                errorHandler);
    }

    /**
     * Gets a future of the converted value of the pending result.
     *
     * @param pending
     *            the pending result, not {@code null}
     * @param converter
     *            converts the JSON value, not {@code null}
     * @param <T>
     *            the type converted to
     * @return the future
     */
    public static <T> CompletableFuture<T> toCompletableFuture(
            PendingJavaScriptResult pending,
            SerializableFunction<JsonNode, T> converter) {
        return pending.toCompletableFuture().thenApply(converter);
    }
}
