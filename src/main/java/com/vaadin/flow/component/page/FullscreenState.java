/*
 * Lists four fullscreen states, keeping UNKNOWN and UNSUPPORTED apart from NOT_FULLSCREEN and
 * FULLSCREEN.
 */
package com.vaadin.flow.component.page;

public enum FullscreenState {
    UNKNOWN,
    UNSUPPORTED,
    NOT_FULLSCREEN,
    FULLSCREEN;
}
