package com.vaadin.flow.function;

import com.vaadin.flow.server.CspMode;

import java.io.Serializable;

/**
 * The settings an application is deployed with.
 */
public class DeploymentConfiguration implements Serializable {

    private CspMode cspMode = CspMode.OFF;

    /**
     * Gets how JavaScript that a Content Security Policy would block is
     * handled.
     *
     * @return the mode, {@link CspMode#OFF} unless set
     */
    public CspMode getCspMode() {
        return cspMode;
    }

    /**
     * Sets how JavaScript that a Content Security Policy would block is
     * handled.
     *
     * @param cspMode
     *            the mode, not {@code null}
     */
    public void setCspMode(CspMode cspMode) {
        this.cspMode = cspMode;
    }
}
