package com.vaadin.flow.internal.nodefeature;

import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.internal.ToStringBuilder;

import java.io.Serializable;

import tools.jackson.databind.node.ArrayNode;

/**
 * A channel the browser calls back to the server through, as a function
 * it is given.
 */
public class ReturnChannelRegistration implements Serializable {

    private final int channelId;
    private final SerializableConsumer<ArrayNode> handler;

    ReturnChannelRegistration(int channelId,
            SerializableConsumer<ArrayNode> handler) {
        this.channelId = channelId;
        this.handler = handler;
    }

    /**
     * Handles a call from the browser.
     *
     * @param arguments
     *            the arguments the browser called the channel with
     */
    public void invoke(ArrayNode arguments) {
        handler.accept(arguments);
    }

    @Override
    public String toString() {
        return ToStringBuilder.of(this).add("channelId", channelId)
                .toString();
    }
}
