package com.vaadin.flow.component.internal;

import com.vaadin.flow.component.page.PendingJavaScriptResult;
import com.vaadin.flow.function.SerializableConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import tools.jackson.databind.JsonNode;

/**
 * A JavaScript invocation queued for the browser, whose answer the host
 * delivers with {@link #complete(JsonNode)} or
 * {@link #completeExceptionally(JsonNode)}.
 */
public class PendingJavaScriptInvocation implements PendingJavaScriptResult {

    private final UIInternals.JavaScriptInvocation invocation;
    private final List<SerializableConsumer<JsonNode>> resultHandlers = new ArrayList<>();
    private final List<SerializableConsumer<String>> errorHandlers = new ArrayList<>();
    private boolean sentToBrowser;
    private boolean canceled;

    /**
     * Creates a pending invocation.
     *
     * @param invocation
     *            the invocation, not {@code null}
     */
    public PendingJavaScriptInvocation(
            UIInternals.JavaScriptInvocation invocation) {
        this.invocation = invocation;
    }

    /**
     * Gets the invocation to send.
     *
     * @return the invocation
     */
    public UIInternals.JavaScriptInvocation getInvocation() {
        return invocation;
    }

    @Override
    public void then(SerializableConsumer<JsonNode> resultHandler,
            SerializableConsumer<String> errorHandler) {
        resultHandlers.add(resultHandler);
        if (errorHandler != null) {
            errorHandlers.add(errorHandler);
        }
    }

    @Override
    public boolean cancelExecution() {
        if (sentToBrowser) {
            return false;
        }
        canceled = true;
        return true;
    }

    @Override
    public boolean isSentToBrowser() {
        return sentToBrowser;
    }

    @Override
    public CompletableFuture<JsonNode> toCompletableFuture() {
        CompletableFuture<JsonNode> future = new CompletableFuture<>();
        then(future::complete, error -> future
                .completeExceptionally(new IllegalStateException(error)));
        return future;
    }

    /**
     * Marks this invocation sent, unless it is canceled.
     *
     * @return {@code true} if it is sent, {@code false} if canceled
     */
    boolean setSentToBrowser() {
        sentToBrowser = !canceled;
        return sentToBrowser;
    }

    /**
     * Delivers the value the browser answered with to the result handlers.
     *
     * @param value
     *            the value
     */
    public void complete(JsonNode value) {
        resultHandlers.forEach(handler -> handler.accept(value));
    }

    /**
     * Delivers the error the browser answered with to the error handlers.
     *
     * @param error
     *            the error, a message or another JSON value
     */
    public void completeExceptionally(JsonNode error) {
        String message = error.isString() ? error.asString()
                : error.toString();
        errorHandlers.forEach(handler -> handler.accept(message));
    }
}
