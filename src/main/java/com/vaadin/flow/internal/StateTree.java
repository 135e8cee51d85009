package com.vaadin.flow.internal;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.function.SerializableRunnable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The tree of the state nodes of a UI, with the work to do before the next
 * response to the browser.
 */
public class StateTree implements Serializable {

    private final UI ui;
    private final List<SerializableRunnable> beforeClientResponse = new ArrayList<>();

    /**
     * Creates the tree of the given UI.
     *
     * @param ui
     *            the UI, not {@code null}
     */
    public StateTree(UI ui) {
        this.ui = ui;
    }

    /**
     * Gets the UI of this tree.
     *
     * @return the UI
     */
    public UI getUI() {
        return ui;
    }

    /**
     * Queues work to run before the next response to the browser.
     *
     * @param execution
     *            the work, not {@code null}
     */
    public void beforeClientResponse(SerializableRunnable execution) {
        beforeClientResponse.add(execution);
    }

    /**
     * Runs the work queued for before the response, including work that it
     * queues in turn.
     */
    public void runExecutionsBeforeClientResponse() {
        while (!beforeClientResponse.isEmpty()) {
            beforeClientResponse.remove(0).run();
        }
    }
}
