/*
 * Lists five states a fullscreen session can take, with separate constants for exits by the user
 * and by code.
 */
package com.vaadin.flow.component.page;

public enum FullscreenSessionState {
    PENDING,
    ACTIVE,
    REJECTED,
    EXITED_BY_USER,
    EXITED_BY_CODE;
}
