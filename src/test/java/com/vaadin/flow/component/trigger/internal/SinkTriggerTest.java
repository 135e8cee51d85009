/*
 * Checks that SinkTrigger, when told to trigger a Clipboard write action, hands a composed
 * client-side JsFunction to its ClientActionSink. RecordingSink captures what is installed, and
 * the tests inspect that function tree: which snippet each node uses, what it captures, and which
 * parameters it is called with. For the callback variant, the captured return channel is invoked
 * with JSON outcome arrays built by outcome(). Other tests cover serializing an action whose
 * callback points back to its owner, symmetric removal, rejection of a null Registration, and a
 * reflective scan that snippets forward event and context to their function inputs.
 */
package com.vaadin.flow.component.trigger.internal;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.clipboard.Clipboard;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.dom.JsFunction;
import com.vaadin.flow.internal.JacksonUtils;
import com.vaadin.flow.internal.nodefeature.ReturnChannelRegistration;
import com.vaadin.flow.js.JsCall;
import com.vaadin.flow.js.JsExpression;
import com.vaadin.flow.shared.Registration;
import com.vaadin.tests.util.MockUI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Unit tests for {@link SinkTrigger} and the built-in Clipboard {@link Action}. */
class SinkTriggerTest {

    /**
     * Minimal component wrapping a div element, so each test has an element attached to a MockUI
     * for the trigger to bind to.
     */
    private static class Div extends Component {
        Div() {
            super(new Element("div"));
        }
    }

    /**
     * Records every function the trigger installs, so the test can inspect
     * how the trigger composed the action.
     */
    private static class RecordingSink implements ClientActionSink {
        /**
         * Holds installed functions in install order. The Registration returned by install removes
         * the same instance, so an empty list after removal shows the detach matched the install.
         */
        private final List<JsFunction> installed = new ArrayList<>();

        @Override
        public Registration install(JsFunction action) {
            installed.add(action);
            // The intersection cast makes the lambda serializable. The remove call drops the first
            // element equal to the installed action.
            return (Registration & Serializable) () -> installed
                    .remove(action);
        }
    }

    @Test
    void write_copiesTheFirstArgumentTheTemplatePasses() {
        UI ui = new MockUI();
        var container = new Div();
        ui.add(container);

        var sink = new RecordingSink();
        new SinkTrigger(container.getElement(), sink)
                .triggers(Clipboard.writeText());

        // Without callbacks there is no outcome wrapper, so the installed function is the
        // clipboard write itself.
        assertEquals(1, sink.installed.size());
        assertCopiesFirstTemplateArgument(sink.installed.get(0));
    }

    @Test
    void writeWithCallbacks_reportsEachOutcomeBackToTheServer() {
        UI ui = new MockUI();
        var container = new Div();
        ui.add(container);

        var sink = new RecordingSink();
        var copied = new ArrayList<String>();
        var failed = new ArrayList<PromiseAction.Error>();

        new SinkTrigger(container.getElement(), sink).triggers(
                Clipboard.writeText(copied::add, failed::add));

        assertEquals(1, sink.installed.size());
        // With callbacks the installed function is a reportOutcome wrapper. Its first capture is
        // the inner write, and its single return channel carries outcomes back to the server.
        var action = sink.installed.get(0);
        // The copy is wrapped in a single action that reports its outcome
        assertEquals("reportOutcome", TriggerTestUtil
                .snippetOf(TriggerJs.class, action));
        assertCalledWithContext(action);

        var channel = singleChannel(action);
        assertCopiesFirstTemplateArgument(
                (JsFunction) action.getCaptures().get(0));

        ObjectNode ok = JacksonUtils.createObjectNode();
        ok.put("ok", true);
        ok.put("value", "ada@example.com");
        // The channel gets a one-element argument array. An outcome with ok true should reach the
        // success callback with its value.
        channel.invoke(outcome(ok));

        ObjectNode error = JacksonUtils.createObjectNode();
        error.put("name", "NotAllowedError");
        error.put("message", "Write permission denied.");
        ObjectNode rejected = JacksonUtils.createObjectNode();
        rejected.put("ok", false);
        rejected.set("error", error);
        // An outcome with ok false and an error object should reach the failure callback, carrying
        // its name and message.
        channel.invoke(outcome(rejected));

        // Each outcome reaches exactly one callback: one value was copied and one error was
        // recorded.
        assertEquals(List.of("ada@example.com"), copied);
        assertEquals(1, failed.size());
        assertEquals("NotAllowedError", failed.get(0).name());
        assertEquals("Write permission denied.", failed.get(0).message());
    }

    /** Stands in for a view that keeps the action in a field. */
    private static class CopyOwner implements Serializable {
        private final List<@Nullable String> copied = new ArrayList<>();
        /**
         * The method reference this::copied captures the owner, so serializing the owner also
         * writes an action that refers back to it. The failure callback ignores its outcome.
         */
        private final Action copy = Clipboard.writeText(this::copied,
                outcome -> {
                });

        private void copied(@Nullable String text) {
            copied.add(text);
        }
    }

    @Test
    void action_survivesSerialization_evenWhenItsCallbacksReachBackToIt()
            throws Exception {
        // The success callback refers back to the owner, so the action
        // must still reach the restored owner after a serialization round trip
        CopyOwner restored = serializeAndDeserialize(new CopyOwner());

        UI ui = new MockUI();
        var container = new Div();
        ui.add(container);

        var sink = new RecordingSink();
        new SinkTrigger(container.getElement(), sink)
                .triggers(restored.copy);

        ObjectNode ok = JacksonUtils.createObjectNode();
        ok.put("ok", true);
        ok.put("value", "ada@example.com");
        // The outcome is sent through the restored action's channel. The assertion reads
        // restored.copied, which shows the callback is bound to the deserialized owner.
        singleChannel(sink.installed.get(0)).invoke(outcome(ok));

        assertEquals(List.of("ada@example.com"), restored.copied);
    }

    @Test
    void unarmedCheckPasses_andRemovingTheTriggerDetachesTheBinding() {
        UI ui = new MockUI();
        var container = new Div();
        ui.add(container);

        var sink = new RecordingSink();
        var trigger = new SinkTrigger(container.getElement(), sink);
        trigger.triggers(Clipboard.writeText());

        // Runs the checks pending before the client response
        ui.getInternals().getStateTree().runExecutionsBeforeClientResponse();

        // Removing the trigger should run the Registration that RecordingSink returned, emptying
        // installed.
        trigger.remove();

        // Detaching must be symmetric with installing
        assertTrue(sink.installed.isEmpty(),
                "removing the trigger must detach the installed function");
    }

    @Test
    void sinkReturningNullRegistration_isRejected() {
        UI ui = new MockUI();
        var container = new Div();
        ui.add(container);

        Action copy = Clipboard.writeText();
        // This sink breaks the install contract by returning null; the intersection cast keeps the
        // lambda serializable.
        SinkTrigger trigger = new SinkTrigger(container.getElement(),
                (ClientActionSink & Serializable) action -> null);

        // The null check happens when triggers installs the action, not when the trigger is
        // constructed, and it throws with the exact message asserted below.
        NullPointerException exception = assertThrows(
                NullPointerException.class,
                () -> trigger.triggers(copy));
        assertEquals("ClientActionSink.install must return a Registration",
                exception.getMessage());
    }

    @Test
    void composingSnippets_forwardTheContextToTheirInputs() {
        // Statically checks that snippets taking functions pass them the
        // context
        for (Class<?> definition : List.of(TriggerJs.class,
                WriteToClipboardAction.WriteToClipboardJs.class,
                ShareAction.ShareJs.class,
                DownloadAction.DownloadJs.class,
                OpenInNewTabAction.OpenInNewTabJs.class)) {
            // Methods without a JsFunction parameter are skipped, which includes anything
            // inherited from Object.
            for (Method method : definition.getMethods()) {
                if (!List.of(method.getParameterTypes())
                        .contains(JsFunction.class)) {
                    continue;
                }
                String name = definition.getSimpleName() + "."
                        + method.getName();
                JsExpression expression = method
                        .getAnnotation(JsExpression.class);
                assertNotNull(expression, name);

                // These are the parameter names the snippet's function inputs are called with. An
                // empty list means they get no parameters, so the template must not read event.
                List<String> calledWith = JsCall
                        .getFunctionParameterNames(method);
                if (calledWith.isEmpty()) {
                    assertFalse(expression.value().contains("event"),
                            name + " uses event without being called with it");
                    continue;
                }
                // Any input that is called with parameters must receive exactly event then
                // context, in that order.
                assertEquals(List.of("event", "context"), calledWith, name);
                // An input called with no arguments or only the event
                // misses the context
                assertFalse(
                        Pattern.compile("\\$\\d+\\((event)?\\)")
                                .matcher(expression.value()).find(),
                        name + " calls an input without the context");
            }
        }
    }

    /**
     * Walks the write function's captures. Capture 0 must read the context value at path args, 0,
     * meaning the template's first argument, and capture 1 must be the returnNull snippet.
     */
    private static void assertCopiesFirstTemplateArgument(JsFunction write) {
        assertEquals("writeToClipboard", TriggerTestUtil
                .snippetOf(WriteToClipboardAction.WriteToClipboardJs.class,
                        write));
        assertCalledWithContext(write);

        // The text is read from the first template argument
        JsFunction text = (JsFunction) write.getCaptures().get(0);
        assertEquals("readContextValue",
                TriggerTestUtil.snippetOf(TriggerInputJs.class, text));
        assertCalledWithContext(text);
        assertEquals(List.of("args", "0"), text.getCaptures());

        assertEquals("returnNull", TriggerTestUtil
                .snippetOf(TriggerInputJs.class,
                        (JsFunction) write.getCaptures().get(1)));
    }

    /**
     * Finds the return channel among the captures by type, regardless of its position, and fails
     * unless there is exactly one.
     */
    private static ReturnChannelRegistration singleChannel(JsFunction action) {
        List<ReturnChannelRegistration> channels = action.getCaptures().stream()
                .filter(ReturnChannelRegistration.class::isInstance)
                .map(ReturnChannelRegistration.class::cast).toList();
        assertEquals(1, channels.size());
        return channels.get(0);
    }

    /**
     * If the function has no declared call, requireNonNull throws, which fails the test rather
     * than passing silently.
     */
    private static void assertCalledWithContext(JsFunction function) {
        assertEquals(List.of("event", "context"),
                Objects.requireNonNull(function.getDeclaredCall())
                        .getFunctionParameterNames());
    }

    /**
     * Serializes the object into memory and reads it back. Java serialization keeps shared
     * references within one stream, so a cycle such as owner to action to owner is rebuilt as a
     * cycle.
     */
    private static <T extends Serializable> T serializeAndDeserialize(T object)
            throws IOException, ClassNotFoundException {
        var bytes = new ByteArrayOutputStream();
        try (var out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        try (var in = new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray()))) {
            // The cast is unchecked, but readObject returns an object of the same class that was
            // written.
            return (T) in.readObject();
        }
    }

    /**
     * Wraps one outcome object as the argument array expected by ReturnChannelRegistration.invoke.
     */
    private static ArrayNode outcome(ObjectNode outcome) {
        ArrayNode args = JacksonUtils.createArrayNode();
        args.add(outcome);
        return args;
    }
}
