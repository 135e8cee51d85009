package com.vaadin.flow.component.page;

import com.vaadin.flow.function.SerializableConsumer;

import java.io.Serializable;
import java.util.concurrent.CompletableFuture;

/**
 * The result of JavaScript sent to the browser, converted to a Java type.
 *
 * @param <T>
 *            the type the result is converted to
 */
public interface JavaScriptResult<T> extends Serializable {

    /**
     * Adds handlers for the result, run when the browser answers.
     *
     * @param resultHandler
     *            gets the result when the JavaScript succeeds, not
     *            {@code null}
     * @param errorHandler
     *            gets the error message when the JavaScript fails, or
     *            {@code null} to ignore failures
     */
    void then(SerializableConsumer<T> resultHandler,
            SerializableConsumer<String> errorHandler);

    /**
     * Cancels the JavaScript unless it is already sent to the browser.
     *
     * @return {@code true} if it was canceled
     */
    boolean cancelExecution();

    /**
     * Checks whether the JavaScript is sent to the browser.
     *
     * @return {@code true} once it is sent
     */
    boolean isSentToBrowser();

    /**
     * Gets a future that completes with the result, or exceptionally with
     * the error message when the JavaScript fails.
     *
     * @return the future
     */
    CompletableFuture<T> toCompletableFuture();
}
