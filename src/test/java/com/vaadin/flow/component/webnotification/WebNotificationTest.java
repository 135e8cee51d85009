/*
 * Tests WebNotification against a MockUI. They cover the permission signal, which is fed by a DOM
 * event and by a bootstrap value from the client, and how it is wired when the session lock is or
 * is not held. They also cover a permission request run inside a client click handler, and the
 * show, close and closeByTag JavaScript invocations. A show invocation carries title, options,
 * key, return channel and app id as parameters 0 to 4. The report helper fakes browser events by
 * invoking the channel at parameter 3 with the key at parameter 2 prepended. showInvocation drains
 * the pending invocations and expects exactly one, so each test reads every show before queuing
 * the next.
 */
package com.vaadin.flow.component.webnotification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.UIDetachedException;
import com.vaadin.flow.component.internal.PendingJavaScriptInvocation;
import com.vaadin.flow.component.internal.UIInternals;
import com.vaadin.flow.component.trigger.internal.RequestWebNotificationPermissionAction;
import com.vaadin.flow.component.trigger.internal.TriggerTestUtil;
import com.vaadin.flow.dom.DomEvent;
import com.vaadin.flow.dom.JsFunction;
import com.vaadin.flow.internal.JacksonUtils;
import com.vaadin.flow.internal.nodefeature.ElementListenerMap;
import com.vaadin.flow.internal.nodefeature.ReturnChannelRegistration;
import com.vaadin.flow.server.Command;
import com.vaadin.tests.util.MockUI;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mockito.ArgumentCaptor;

import tools.jackson.databind.node.ArrayNode;

class WebNotificationTest {

    @Test
    void permissionSignal_followsChangesAndBootstrapValue() {
        MockUI ui = new MockUI();
        var permission = WebNotification.permissionSignal(ui);
        // Before any event or bootstrap value arrives, the signal reads UNKNOWN.
        assertEquals(WebNotificationPermission.UNKNOWN, permission.peek());

        // The change arrives as a DOM event on the UI element; firePermissionChange puts the value
        // under "event.detail".
        firePermissionChange(ui, "PROMPT");
        assertEquals(WebNotificationPermission.PROMPT, permission.peek());

        // Bootstrap value from the client.
        ui.getInternals().setWebNotificationPermissionFromClient("GRANTED");
        assertEquals(WebNotificationPermission.GRANTED, permission.peek());

        // A value with no matching constant is ignored, so the signal stays GRANTED and does not
        // fall back to UNKNOWN.
        firePermissionChange(ui, "SOMETHING_NEW");
        assertEquals(WebNotificationPermission.GRANTED, permission.peek(),
                "an unknown value from a newer client keeps the permission");
    }

    @Test
    void permissionSignal_withoutSessionLock_wiresThroughAccess() {
        MockUI ui = new MockUI();
        var session = ui.getSession();
        // With no lock reported, permissionSignal has to defer its wiring through session.access;
        // the captor keeps that command so the test can run it later.
        when(session.hasLock()).thenReturn(false);

        var permission = WebNotification.permissionSignal(ui);

        ArgumentCaptor<Command> access = ArgumentCaptor.forClass(Command.class);
        verify(session).access(access.capture());
        // Events may be processed before the access task runs; the signal
        // must not change without the lock.
        firePermissionChange(ui, "GRANTED");
        // The event is fired before the deferred command has run, so it must not reach the signal.
        assertEquals(WebNotificationPermission.UNKNOWN, permission.peek(),
                "the UI must not be changed without the session lock");

        // The access task runs with the lock.
        when(session.hasLock()).thenReturn(true);
        // Running the captured command stands in for the access task running while the lock is
        // held.
        access.getValue().execute();

        firePermissionChange(ui, "GRANTED");
        assertEquals(WebNotificationPermission.GRANTED, permission.peek());

        // Wiring happens only once.
        when(session.hasLock()).thenReturn(false);
        WebNotification.permissionSignal(ui);
        // verify with its default of one call proves the second permissionSignal call queued no
        // further access task.
        verify(session).access(any());
    }

    @Test
    void permissionSignal_detachedUI_throws() {
        // A UI built directly has no session, so it counts as detached.
        UI ui = new UI();
        assertThrows(UIDetachedException.class,
                () -> WebNotification.permissionSignal(ui));
        // The failed call must leave the wired flag false.
        assertFalse(ui.getInternals().isWebNotificationPermissionWired());
    }

    @Test
    void onClick_requestPermission_requestsInsideTheClickHandler() {
        UI ui = new MockUI();
        TestButton button = new TestButton();
        // The button is attached so that the click trigger install is queued on this UI.
        ui.getElement().appendChild(button.getElement());

        WebNotification.onClick(button).requestPermission();

        // The request runs within the click handler on the client.
        JsFunction handler = clickHandler(ui);
        // The handler must contain the requestPermission snippet, so the request runs within the
        // click gesture on the client.
        assertEquals("requestPermission",
                TriggerTestUtil.snippetOf(
                        RequestWebNotificationPermissionAction.RequestWebNotificationPermissionJs.class,
                        handler));
        assertEquals("window.Vaadin.Flow.webNotification.requestPermission()",
                Objects.requireNonNull(handler.getDeclaredCall())
                        .getExpression());
    }

    @Test
    @SuppressWarnings("unchecked")
    void show_sendsTitleSetTextsAndAllFlags() {
        MockUI ui = new MockUI();
        // The full app id "myapp-123" is later sent as "myapp", as the assertion on parameter 4
        // shows.
        ui.getInternals().setFullAppId("myapp-123");

        WebNotification.show("Report ready", WebNotificationOptions.builder()
                .body("March").tag("report").build(), ui);

        List<Object> parameters = showInvocation(ui).getParameters();
        assertEquals("Report ready", parameters.get(0));
        // All flags are serialized.
        assertEquals("""
                {"body":"March","tag":"report","renotify":false,\
                "requireInteraction":false,"silent":false}""",
                JacksonUtils.getMapper().valueToTree(parameters.get(1))
                        .toString());
        assertEquals("myapp", parameters.get(4));
    }

    @Test
    void show_clickAndClose_runListenersAndStopTracking() {
        MockUI ui = new MockUI();
        List<String> events = new ArrayList<>();

        WebNotificationHandle handle = WebNotification.show("Hi", ui);
        handle.addClickListener(() -> events.add("click"));
        handle.addCloseListener(() -> events.add("close"));
        handle.addErrorListener(error -> events.add("error"));

        UIInternals.JavaScriptInvocation show = showInvocation(ui);

        report(show, "click");
        report(show, "close");
        // This click comes after the close, so it must not reach the click listener.
        report(show, "click"); // Once closed, events are no longer listened to.

        assertEquals(List.of("click", "close"), events,
                "a closed notification no longer reports");

        // A notification that is already closed is not in the browser
        // anymore; closing it again does nothing.
        handle.close();
        // Closing an already closed handle queues no JavaScript at all.
        assertTrue(ui.dumpPendingJsInvocations().isEmpty(),
                "closing a closed notification does nothing");
    }

    /**
     * The second row sends a reason the server does not know, and it is expected to map to
     * UNKNOWN.
     */
    @ParameterizedTest
    @CsvSource({ "NOT_ALLOWED,NOT_ALLOWED",
            "SOMETHING_NEW,UNKNOWN" })
    void show_errorFromClient_runsErrorListenersWithReason(String sent,
            WebNotificationError.Reason expected) {
        MockUI ui = new MockUI();
        List<Object> events = new ArrayList<>();

        WebNotificationHandle handle = WebNotification.show("Hi", ui);
        handle.addErrorListener(events::add);
        // The close event that the browser fires after an error has been
        // sent is not reported.
        handle.addCloseListener(() -> events.add("close"));

        UIInternals.JavaScriptInvocation show = showInvocation(ui);
        report(show, "error", sent, "no permission");
        // After an error has been reported, the browser's follow-up close is swallowed, so only
        // the error is recorded.
        report(show, "close");

        // An unknown reason from a newer client maps to UNKNOWN instead
        // of an error.
        assertEquals(List.of(new WebNotificationError(expected, "no permission")),
                events);
    }

    @Test
    void show_clientBridgeFails_errorListenerGetsUnknown() {
        MockUI ui = new MockUI();
        List<WebNotificationError> errors = new ArrayList<>();

        WebNotificationHandle handle = WebNotification.show("Hi", ui);
        handle.addErrorListener(errors::add);

        var pending = ui.dumpPendingJsInvocations().get(0);
        // Failing the pending show invocation simulates a client bridge failure; the error
        // listener then gets UNKNOWN with the failure text in its message.
        pending.completeExceptionally(JacksonUtils.createNode("boom"));

        assertEquals(1, errors.size());
        assertEquals(WebNotificationError.Reason.UNKNOWN,
                errors.get(0).reason());
        assertTrue(errors.get(0).message().contains("boom"),
                "the failure should be passed on: " + errors.get(0));
    }

    @Test
    void closeByTag_sendsTheTagAndTheApplication() {
        MockUI ui = new MockUI();
        ui.getInternals().setFullAppId("myapp-123");

        // closeByTag queues a single invocation holding the tag and the shortened app id.
        WebNotification.closeByTag("inbox", ui);

        var invocations = ui.dumpPendingJsInvocations();
        assertEquals(1, invocations.size());
        List<Object> parameters = invocations.get(0).getInvocation()
                .getParameters();
        assertEquals("inbox", parameters.get(0));
        assertEquals("myapp", parameters.get(1));
    }

    @Test
    void show_uiDetached_stopsTrackingAndRunsCloseListeners() {
        MockUI ui = new MockUI();
        List<String> events = new ArrayList<>();

        WebNotificationHandle handle = WebNotification.show("Hi", ui);
        handle.addCloseListener(() -> events.add("close"));
        handle.addClickListener(() -> events.add("click"));

        var show = showInvocation(ui);

        // Clearing the session detaches the UI. The later click then runs no click listener, and
        // the close listener has already run.
        ui.getInternals().setSession(null);
        report(show, "click");

        assertEquals(List.of("close"), events);
    }

    @Test
    void show_moreThanTheLimit_closesTheOldest() {
        MockUI ui = new MockUI();
        List<String> events = new ArrayList<>();

        WebNotificationHandle oldest = WebNotification.show("First", ui);
        oldest.addCloseListener(() -> events.add("close"));
        oldest.addClickListener(() -> events.add("click"));
        var oldestShow = showInvocation(ui);

        // Together with the first notification, this loop leaves 50 notifications tracked.
        for (int i = 1; i < 50; i++) {
            WebNotification.show("Next", ui);
        }

        // Discard the invocations of the notifications shown so far.
        ui.dumpPendingJsInvocations();

        // The next notification closes the oldest one in the browser
        // before showing the new one.
        WebNotification.show("One too many", ui);
        assertEquals(List.of("close"), events);

        List<PendingJavaScriptInvocation> invocations = ui
                .dumpPendingJsInvocations();
        // Two invocations are queued in order: the close of the oldest, then the new show.
        assertEquals(2, invocations.size());
        // The close is addressed by the key the oldest notification was shown with, which is
        // parameter 2 of its show.
        assertEquals(oldestShow.getParameters().get(2),
                invocations.get(0).getInvocation().getParameters().get(0),
                "the oldest notification is closed before the next is shown");

        // The handle of the auto-closed notification no longer reacts to
        // the browser events of the displayed notification.
        report(oldestShow, "click");
        report(oldestShow, "close");
        assertEquals(List.of("close"), events);

        // The browser no longer keeps the oldest notification, so it
        // can't be closed via the handle anymore.
        oldest.close();
        assertTrue(ui.dumpPendingJsInvocations().isEmpty(),
                "the browser no longer keeps the notification for closing");
    }

    @Test
    void show_closedHandle_doesNotCountTowardsTheLimit() {
        MockUI ui = new MockUI();

        // These show invocations stay pending without being drained; only the first one is read,
        // while it is the only one pending.
        WebNotification.show("First", ui);
        var firstShow = showInvocation(ui);

        List<String> events = new ArrayList<>();
        WebNotification.show("Second", ui)
                .addCloseListener(() -> events.add("second closed"));

        // First, Second and 48 more make 50 tracked notifications.
        for (int i = 2; i < 50; i++) {
            WebNotification.show("Next", ui);
        }

        // The browser reports that First closed, which removes it from tracking and frees a slot.
        report(firstShow, "close");

        // This is the 50th tracked notification again, so nothing is evicted.
        WebNotification.show("Fits again", ui);
        assertTrue(events.isEmpty(), "the closed handle freed a slot");

        // This one overflows the limit and evicts the oldest notification still tracked, which is
        // now Second.
        WebNotification.show("One too many", ui);
        assertEquals(List.of("second closed"), events);
    }

    @Test
    @SuppressWarnings({ "unchecked", "rawtypes" })
    void show_severalNotifications_shareOneChannelAndGetTheirOwnEvents() {
        MockUI ui = new MockUI();
        List<String> events = new ArrayList<>();

        WebNotificationHandle first = WebNotification.show("First", ui);
        first.addClickListener(() -> events.add("first click"));
        first.addCloseListener(() -> events.add("first close"));
        var firstShow = showInvocation(ui);

        WebNotificationHandle second = WebNotification.show("Second", ui);
        second.addClickListener(() -> events.add("second click"));
        second.addCloseListener(() -> events.add("second close"));
        // The first show was already drained, so this returns only the second registration.
        var secondShow = showInvocation(ui);

        report(firstShow, "click");
        report(firstShow, "close");

        assertEquals(List.of("first click", "first close"), events);

        // One return channel for all the shown notifications.
        assertEquals(firstShow.getParameters().get(3),
                secondShow.getParameters().get(3));

        // The client calls the channel with the key first, which is why report inserts the key at
        // index 0.
        assertTrue(firstShow.getExpression().contains("$3($2, type, reason, message)"),
                firstShow.getExpression());
        assertTrue(firstShow.getExpression().contains("{ key: $2, appId: $4 }"),
                firstShow.getExpression());
    }

    @Test
    void close_sendsTheKeyTheNotificationWasShownWith() {
        MockUI ui = new MockUI();

        WebNotificationHandle handle = WebNotification.show("Hi", ui);
        // The key travels as parameter 2 of the show.
        Object key = showInvocation(ui).getParameters().get(2);

        handle.close();

        List<PendingJavaScriptInvocation> invocations = ui
                .dumpPendingJsInvocations();
        assertEquals(1, invocations.size());
        assertEquals(key, invocations.get(0).getInvocation().getParameters()
                .get(0));
    }

    @Test
    void options_renotifyWithoutTagOrWithSilent_throws() {
        // renotify without a tag is rejected when build is called, not when the setter is called.
        var withoutTag = WebNotificationOptions.builder().renotify(true);
        assertThrows(IllegalArgumentException.class, withoutTag::build);

        // renotify is also rejected together with silent, even when a tag is present.
        var silent = WebNotificationOptions.builder().tag("inbox")
                .renotify(true).silent(true);
        assertThrows(IllegalArgumentException.class, silent::build);
    }

    /**
     * Runs the pending executions before the client response and returns
     * the JS function that runs on the click of the element.
     */
    private static JsFunction clickHandler(UI ui) {
        // The click trigger install is queued as an execution before the client response, so it
        // has to be flushed before it can be inspected.
        ui.getInternals().getStateTree()
                .runExecutionsBeforeClientResponse();
        // The install function comes from the first pending invocation, which is the trigger set
        // up for the button.
        JsFunction install = TriggerTestUtil.installFn(
                ui.getInternals().dumpPendingJavaScriptInvocations().get(0)
                        .getInvocation());
        assertTrue(install.getCaptures().contains("click"),
                "click trigger install captures: " + install.getCaptures());
        // The handler is taken from the first capture, and the assertion above checks that the
        // captures include "click".
        return (JsFunction) install.getCaptures().get(0);
    }

    /**
     * Asserts that the single notification was registered in the browser
     * and returns that registration.
     */
    private static UIInternals.JavaScriptInvocation showInvocation(MockUI ui) {
        // Draining clears the pending list, so the next call sees only invocations queued after
        // this one.
        var invocations = ui.dumpPendingJsInvocations();
        assertEquals(1, invocations.size());
        return invocations.get(0).getInvocation();
    }

    /**
     * Makes a JS event fire on the notification with the given key.
     *
     * @param show
     *            the registration of the notification (the channel
     *            receives the events of all the shown notifications)
     * @param event
     *            name and arguments of the event, e.g. "close"
     */
    private static void report(UIInternals.JavaScriptInvocation show,
            String... event) {
        var args = args(event);
        // With the key prepended, the arguments become [key, type, reason, message], which matches
        // the client call $3($2, type, reason, message); "close" alone gives [key, "close"].
        args.insert(0, (String) show.getParameters().get(2));

        ((ReturnChannelRegistration) show.getParameters().get(3))
                .invoke(args);
    }

    private static ArrayNode args(String... values) {
        ArrayNode args = JacksonUtils.createArrayNode();
        for (String value : values) {
            args.add(value);
        }
        return args;
    }

    private static void firePermissionChange(MockUI ui, String permission) {
        // The value is sent as event data of a DOM event.
        var eventData = JacksonUtils.createObjectNode();
        // The listener reads the permission from the event data under the "event.detail" key.
        eventData.put("event.detail", permission);
        ui.getElement().getNode().getFeature(ElementListenerMap.class)
                .fireEvent(new DomEvent(ui.getElement(),
                        "vaadin-web-notification-permission-change", eventData));
    }

    /**
     * This is a minimal component with a custom tag, just enough to be attached to the UI and
     * carry a click trigger.
     */
    @Tag("test-button")
    static final class TestButton extends Component {
    }

}
