package com.vaadin.flow.internal.nodefeature;

import com.vaadin.flow.function.SerializableConsumer;

import java.io.Serializable;

import tools.jackson.databind.node.ArrayNode;

/**
 * The return channels of a node.
 */
public class ReturnChannelMap implements Serializable {

    private int nextChannelId;

    /**
     * Registers a channel that passes the calls of the browser to the
     * handler.
     *
     * @param handler
     *            gets the arguments of each call, not {@code null}
     * @return the registration, to hand to the browser
     */
    public ReturnChannelRegistration registerChannel(
            SerializableConsumer<ArrayNode> handler) {
        return new ReturnChannelRegistration(nextChannelId++, handler);
    }
}
