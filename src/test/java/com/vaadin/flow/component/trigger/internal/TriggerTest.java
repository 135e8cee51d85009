/*
 * Checks how triggers put their actions on the client. A ClickTrigger with two FlashClassAction
 * instances queues one install invocation per action, each owned by the button. Each install
 * carries an install function whose first capture is the flash function. The flash function in
 * turn captures the target element and a function that yields the class name. A second test checks
 * the JSON client config that outputs and actions build, and that a server callback action runs
 * its handler on the server.
 */
package com.vaadin.flow.component.trigger.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.trigger.AbstractAction;
import com.vaadin.flow.component.trigger.AbstractOutput;
import com.vaadin.flow.component.trigger.PropertyOutput;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.dom.JsFunction;
import com.vaadin.flow.function.SerializableRunnable;
import com.vaadin.tests.util.MockUI;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

class TriggerTest {

    @Tag("div")
    static class Div extends Component {
    }

    /**
     * Casts the capture at index to JsFunction, so it fails with a ClassCastException when that
     * capture is some other value, such as an element.
     */
    private static JsFunction capture(JsFunction function, int index) {
        return (JsFunction) function.getCaptures().get(index);
    }

    @Test
    void flashClass_isInstalledOnTheClickOfTheHost() {
        MockUI ui = new MockUI();
        Div button = new Div();
        Div target = new Div();
        ui.getElement().appendChild(button.getElement(), target.getElement());
        // The name function is passed by identity to the second action, so the last assertion can
        // prove that it reaches the client untouched.
        JsFunction name = new LiteralInput("b").toJs(null);

        new ClickTrigger(button).triggers(new FlashClassAction(target, "a"),
                new FlashClassAction(target, trigger -> name));
        // The test reads the queued installs only after running the executions the state tree
        // holds for before the client response.
        ui.getInternals().getStateTree().runExecutionsBeforeClientResponse();

        // The installs come in the order of the actions, so index 0 is the literal "a" action and
        // index 1 is the action with the name function.
        var installs = ui.dumpPendingJsInvocations();
        var literal = installs.get(0).getInvocation();
        assertSame(button.getElement(), literal.getOwner());
        JsFunction flash = capture(TriggerTestUtil.installFn(literal), 0);
        // The string form shows that the flash function calls its capture $1 with event and
        // context, and that those are its own arguments.
        assertTrue(flash.toString().contains(
                "$1(event, context)), arguments=[event, context]"));
        assertSame(target.getElement(), flash.getCaptures().get(0));
        assertEquals(List.of("a"), capture(flash, 1).getCaptures());
        // For the second install, the same path (install function, capture 0, capture 1) leads to
        // the very name function built above.
        assertSame(name, capture(capture(TriggerTestUtil
                .installFn(installs.get(1).getInvocation()), 0), 1));
    }

    @Test
    void clientConfig_referencesTheElementThroughTheContext() {
        Element input = new Element("input");
        ConfigContext context = Mockito.mock(ConfigContext.class);
        // Because the context answers 3 for this element, the config refers to the element as
        // "element":3 rather than embedding it.
        Mockito.when(context.referenceElement(input)).thenReturn(3);
        assertEquals("{\"property\":\"value\",\"element\":3}",
                new PropertyOutput<>(input, "value", String.class)
                        .buildClientConfig(context).toString());
        // An action or output with no overrides builds an empty JSON object.
        assertEquals("{}", new AbstractAction("a") {
        }.buildClientConfig(context).toString());
        assertEquals("{}", new AbstractOutput<>("o", String.class) {
        }.buildClientConfig(context).toString());

        var handler = Mockito.mock(SerializableRunnable.class);
        new ServerCallbackAction(handler).applyServerSideEffect();
        Mockito.verify(handler).run();
    }
}
