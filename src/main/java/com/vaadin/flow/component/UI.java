package com.vaadin.flow.component;

import com.vaadin.flow.component.internal.UIInternals;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.shared.Registration;

/**
 * The root of the components shown in one browser window or tab.
 * <p>
 * A new UI is detached: it belongs to a session once the host sets one
 * through {@link UIInternals#setSession(VaadinSession)}.
 */
public class UI extends Component {

    private static final ThreadLocal<UI> CURRENT = new ThreadLocal<>();

    private final UIInternals internals;

    /**
     * Creates a detached UI.
     */
    public UI() {
        super(new Element("body"));
        internals = new UIInternals(this);
        // The root node ties the elements appended below it to this UI.
        getElement().getNode().setOwner(internals.getStateTree());
    }

    /**
     * Gets the internal state of this UI.
     *
     * @return the internals, never {@code null}
     */
    public UIInternals getInternals() {
        return internals;
    }

    /**
     * Gets the session this UI belongs to.
     *
     * @return the session, or {@code null} if this UI is detached
     */
    public VaadinSession getSession() {
        return internals.getSession();
    }

    /**
     * Runs the command while holding the lock of the session of this UI.
     *
     * @param command
     *            the command to run, not {@code null}
     * @throws UIDetachedException
     *             if this UI is detached
     */
    public void access(Command command) {
        VaadinSession session = getSession();
        if (session == null) {
            throw new UIDetachedException();
        }
        session.access(command);
    }

    /**
     * Adds a listener that runs when this UI is detached from its session.
     *
     * @param listener
     *            the listener, not {@code null}
     * @return a registration for removing the listener
     */
    public Registration addDetachListener(
            SerializableConsumer<DetachEvent> listener) {
        return internals.addDetachListener(listener);
    }

    /**
     * Gets the UI of the current thread.
     *
     * @return the current UI, or {@code null} if none is set
     */
    public static UI getCurrent() {
        return CURRENT.get();
    }

    /**
     * Gets the UI of the current thread, failing without one.
     *
     * @return the current UI, never {@code null}
     * @throws IllegalStateException
     *             if no UI is current
     */
    public static UI getCurrentOrThrow() {
        UI ui = getCurrent();
        if (ui == null) {
            throw new IllegalStateException("There is no current UI");
        }
        return ui;
    }

    /**
     * Sets the UI of the current thread, as the host does while it handles
     * a request for the UI.
     *
     * @param ui
     *            the UI, or {@code null} to clear it
     */
    public static void setCurrent(UI ui) {
        CURRENT.set(ui);
    }
}
