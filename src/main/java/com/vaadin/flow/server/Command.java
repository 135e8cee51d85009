package com.vaadin.flow.server;

import java.io.Serializable;

/**
 * A task that runs while the session is locked.
 *
 * @see VaadinSession#access(Command)
 */
@FunctionalInterface
public interface Command extends Serializable {

    /**
     * Runs the task.
     */
    void execute();
}
