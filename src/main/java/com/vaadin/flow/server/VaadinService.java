package com.vaadin.flow.server;

import com.vaadin.flow.function.DeploymentConfiguration;

import java.io.Serializable;
import java.util.Objects;

/**
 * The service that the host runs the application with, holding its
 * deployment configuration.
 */
public class VaadinService implements Serializable {

    private static final ThreadLocal<VaadinService> CURRENT = new ThreadLocal<>();

    private final DeploymentConfiguration deploymentConfiguration;

    /**
     * Creates a service with the given configuration.
     *
     * @param deploymentConfiguration
     *            the configuration, not {@code null}
     */
    public VaadinService(DeploymentConfiguration deploymentConfiguration) {
        this.deploymentConfiguration = Objects
                .requireNonNull(deploymentConfiguration);
    }

    /**
     * Gets the service of the current thread.
     *
     * @return the current service, or {@code null} if none is set
     */
    public static VaadinService getCurrent() {
        return CURRENT.get();
    }

    /**
     * Sets the service of the current thread, as the host does while it
     * handles a request.
     *
     * @param service
     *            the service, or {@code null} to clear it
     */
    public static void setCurrent(VaadinService service) {
        CURRENT.set(service);
    }

    /**
     * Gets the configuration this service was deployed with.
     *
     * @return the deployment configuration
     */
    public DeploymentConfiguration getDeploymentConfiguration() {
        return deploymentConfiguration;
    }
}
