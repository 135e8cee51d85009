package com.vaadin.flow.component.trigger;

import java.io.Serializable;

/**
 * An effect to produce when a trigger fires.
 *
 * @see AbstractAction
 */
public interface Action extends Serializable {
}
