package com.vaadin.flow.component.page;

import java.io.Serializable;

/**
 * Allows listening to fullscreen status changes.
 *
 * @see FullscreenChangeEvent
 */
@FunctionalInterface
public interface FullscreenChangeListener extends Serializable {

    /**
     * Handle a fullscreen status change.
     *
     * @param event
     *            the event for the changed status, not <code>null</code>
     */
    public void fullscreenChanged(FullscreenChangeEvent event);
}
