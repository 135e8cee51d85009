package com.vaadin.flow.component.trigger;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.dom.Element;

/**
 * A {@link Trigger} that fires on a click of the host element.
 *
 * @see Trigger#triggers(com.vaadin.flow.component.trigger.Action...)
 */
public class ClickTrigger extends AbstractTrigger {

    /**
     * The type id of this trigger.
     */
    public static final String TYPE_ID = "flow:click";

    /**
     * Creates a click trigger on the given host element.
     *
     * @param host
     *            the element whose click fires the trigger
     */
    public ClickTrigger(Element host) {
        // The type id is fixed, so click triggers differ only by host; the element is passed to
        // the base class unchanged.
        super(TYPE_ID, host);
    }

    /**
     * Creates a click trigger on the given component.
     *
     * @param host
     *            the component whose click fires the trigger
     */
    public ClickTrigger(Component host) {
        // The component is passed to the base constructor as is, not unwrapped to its element
        // here.
        super(TYPE_ID, host);
    }

}
