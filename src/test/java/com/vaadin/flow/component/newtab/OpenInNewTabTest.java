package com.vaadin.flow.component.newtab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.internal.PendingJavaScriptInvocation;
import com.vaadin.flow.dom.JsFunction;
import com.vaadin.flow.server.StreamResourceRegistry;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.shared.Registration;
import com.vaadin.tests.util.MockUI;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

/**
 * Tests for {@link OpenInNewTab}, using a {@link StreamResourceRegistry}
 * returned by the session so the URI is captured directly from the installed
 * JS function's parameters.
 */
class OpenInNewTabTest {

    @Tag("test-button")
    static final class TestButton extends Component {
    }

    private UI ui;
    private TestButton button;
    private StreamResourceRegistry registry;

    @BeforeEach
    void setUp() {
        ui = new MockUI();
        var session = ui.getSessionOrThrow();
        registry = new StreamResourceRegistry(session);
        // Stubbing the mocked session makes handler registrations land in this real registry, so
        // the tests can resolve the assigned URI afterwards.
        Mockito.when(session.getResourceRegistry()).thenReturn(registry);
        button = new TestButton();
        // The button is attached to the UI so the JavaScript scheduled for it shows up among this
        // UI's pending invocations.
        ui.getElement().appendChild(button.getElement());
    }

    @Test
    void openHandler_clickOpensRegisteredResourceInline() {
        var handler = DownloadHandler.forFile(new File("invoice.pdf"));
        OpenInNewTab.onClick(button, handler);

        // A built-in file handler serves its content inline.
        assertTrue(handler.isInline(), "A built-in handler should serve its "
                + "content inline");

        var action = actionOf(singleInstallFn());
        assertTrue(action.getBody().contains("window.open(u, \"_blank\""),
                "Expected a window.open call, got: " + action.getBody());

        var uri = urlCapture(action);
        // A handler gets a registry-generated relative URI, so only its prefix can be checked.
        assertTrue(uri instanceof String s
                && s.startsWith("VAADIN/dynamic/resource/"),
                "Expected a Vaadin dynamic-resource URI, got: " + uri);
    }

    @Test
    void openUrl_clickOpensGivenUrl() {
        OpenInNewTab.onClick(button, "/files/terms.html");

        var action = actionOf(singleInstallFn());
        assertTrue(action.getBody().contains("window.open(u, \"_blank\""),
                "Expected a window.open call, got: " + action.getBody());

        assertEquals("/files/terms.html", urlCapture(action));
    }

    @Test
    void removeRegistration_handlerNoLongerServed() {
        // The intersection cast makes the lambda serializable as well as a DownloadHandler.
        Registration registration = OpenInNewTab.onClick(button,
                (DownloadHandler & Serializable) event -> event
                        .getOutputStream().write(1));

        // Recover the assigned URI from the installed JS and resolve it.
        var uri = URI.create(
                (String) urlCapture(actionOf(singleInstallFn())));
        assertTrue(registry.getResource(uri).isPresent());

        registration.remove();

        // The same URI must no longer resolve once the registration is removed.
        assertFalse(registry.getResource(uri).isPresent(),
                "Removing the registration should unregister the handler");
    }

    /**
     * Returns the URL captured by the function held at {@code $0} of the
     * action.
     */
    private static Object urlCapture(JsFunction action) {
        // The action captures a function at $0, whose own first capture is the URL, so two levels
        // are unwrapped.
        return ((JsFunction) action.getCaptures().get(0)).getCaptures().get(0);
    }

    /**
     * Flushes pending executions and returns the install function passed as
     * param {@code $2} of the single pending JS invocation.
     */
    private JsFunction singleInstallFn() {
        // Work deferred until before the client response must run first; otherwise the install
        // call may not be queued yet when the pending list is read.
        ui.getInternals().getStateTree().runExecutionsBeforeClientResponse();
        List<PendingJavaScriptInvocation> pending = ui.getInternals()
                .dumpPendingJavaScriptInvocations();
        assertEquals(1, pending.size(), "Expected exactly one pending JS");
        // Index 2 is the install function's position among the invocation parameters.
        Object o = pending.get(0).getInvocation().getParameters().get(2);
        assertTrue(o instanceof JsFunction,
                "Expected install param $2 to be a JsFunction");
        return (JsFunction) o;
    }

    /**
     * Returns the action JsFunction captured at {@code $0} of the install
     * function.
     */
    private static JsFunction actionOf(JsFunction installFn) {
        Object o = installFn.getCaptures().get(0);
        assertTrue(o instanceof JsFunction,
                "Expected install $0 to be the action JsFunction");
        return (JsFunction) o;
    }
}
