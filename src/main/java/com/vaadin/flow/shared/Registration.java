package com.vaadin.flow.shared;

import java.io.Serializable;

/**
 * A handle that removes what was registered, such as a listener.
 */
@FunctionalInterface
public interface Registration extends Serializable {

    /**
     * Removes what this handle was returned for.
     */
    void remove();
}
