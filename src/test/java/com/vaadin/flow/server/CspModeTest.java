/*
 * Tests how the CSP mode in the deployment configuration governs APIs that take JavaScript as
 * strings: STRICT throws a CspViolationException, WARN logs a warning once per call site and
 * detail while still running the JavaScript, and OFF does neither. Each test sets the mode on the
 * shared mock setup before using a fresh MockUI bound to its session. The parameter source pairs
 * each triggering call with the API class and method that must head the violation's stack trace,
 * and assertTraceLeadsFromApiToTest checks that the reporter's own frames are absent. Nested
 * JsDefinition interfaces, records and annotated events supply JavaScript that is not passed as a
 * runtime string.
 */
package com.vaadin.flow.server;

import com.vaadin.flow.component.ClickNotifier;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.DomEvent;
import com.vaadin.flow.component.EventData;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.KeyUpEvent;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.component.webcomponent.WebComponentUI;
import com.vaadin.flow.dom.DomEventData;
import com.vaadin.flow.dom.DomEventFilter;
import com.vaadin.flow.dom.DomListenerRegistration;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.dom.JsFunction;
import com.vaadin.flow.internal.CspViolationReporter;
import com.vaadin.flow.internal.CurrentInstance;
import com.vaadin.flow.internal.nodefeature.ElementListenerMap;
import com.vaadin.flow.js.JsDefinition;
import com.vaadin.flow.js.JsExpression;
import com.vaadin.flow.js.JsFunctionParameterNames;
import com.vaadin.flow.js.JsSnippets;
import com.vaadin.flow.router.Route;
import com.vaadin.tests.util.MockUI;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.vaadin.flow.component.ComponentUtil.addListener;
import static com.vaadin.flow.component.Shortcuts.setShortcutListenOnElementLocator;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

class CspModeTest {

    /**
     * Supplies the session, service and deployment configuration whose CSP mode each test changes.
     */
    private MockServletServiceSessionSetup setup;
    /**
     * Recreated for every test, so listeners and pending invocations never carry over between
     * tests.
     */
    private MockUI ui;

    @BeforeEach
    void setUp() {
        // Created first because the MockUI constructor needs its session.
        setup = new MockServletServiceSessionSetup();
        ui = new MockUI(setup.getSession());
    }

    @AfterEach
    void tearDown() {
        setup.cleanup();
        // Clears thread-bound current instances so a later test cannot see this test's service;
        // the no-current-service test shows that without one CSP checks are disabled.
        CurrentInstance.clearAll();
    }

    /**
     * Each case gives the class expected at the top of the trace, the method name expected there,
     * and the call that triggers it. Several cases name a method other than the one called:
     * addJsInitializer is expected to surface as JsFunction.of, and the static
     * ElementListenerMap.addEventData, addEventDataElement and addEventDetail surface as
     * addEventData. Compared with the non-throwing calls below, plain paths such as
     * "event.detail.value" pass, while operators, indexing, "??" and roots like window or document
     * throw.
     */
    static Stream<Arguments> stringJavaScriptCalls() {
        return Stream.of(
                call(Element.class, "executeJs",
                        ui -> ui.getElement().executeJs("return 1")),
                call(JsFunction.class, "of",
                        ui -> ui.getElement().addJsInitializer("return 1")),
                call(Page.class, "executeJs",
                        ui -> ui.getPage().executeJs("return 1")),
                call(Page.class, "addDynamicImport",
                        ui -> ui.getPage().addDynamicImport("return 1")),
                call(JsFunction.class, "of",
                        ui -> JsFunction.of("return 1")),
                call(DomListenerRegistration.class, "addEventData",
                        ui -> ui.getElement().addEventListener("click", e -> {
                        }).addEventData("event.x * 2")),
                call(DomListenerRegistration.class, "addEventData",
                        ui -> ElementListenerMap.addEventData(
                                ui.getElement().addEventListener("click", e -> {
                                }), List.of("}value", "event.x[0]"))),
                call(DomListenerRegistration.class, "addEventData",
                        ui -> ui.getElement().addEventListener("click", e -> {
                        }).addEventDataElement("event.composedPath()[0]")),
                call(DomListenerRegistration.class, "addEventData",
                        ui -> ui.getElement().addEventListener("click", e -> {
                        }).addEventData("window.location")),
                call(DomListenerRegistration.class, "addEventData",
                        ui -> ui.getElement().addEventListener("click", e -> {
                        }).addEventData("event??.x")),
                call(DomListenerRegistration.class, "addEventData",
                        ui -> ui.getElement().addEventListener("click", e -> {
                        }).addEventData("event.?x")),
                call(DomListenerRegistration.class, "addEventData",
                        ui -> ui.getElement().addEventListener("click", e -> {
                        }).addEventDataElement("document.head")),
                call(DomListenerRegistration.class, "addEventData",
                        ui -> ui.getElement().addEventListener("click", e -> {
                        }).addEventDetail(NonAsciiDetail.class)),
                call(DomListenerRegistration.class, "addEventData",
                        ui -> ui.getElement().addEventListener("click", e -> {
                        }).addEventData(AsciiDetail.class)),
                call(DomListenerRegistration.class, "setFilter",
                        ui -> ui.getElement().addEventListener("click", e -> {
                        }).setFilter("event.x == 1")),
                call(JsFunction.class, "of",
                        CspModeTest::delegateShortcutToStringLocator));
    }

    /**
     * The display name renders the first two arguments, for example "Element.executeJs".
     */
    @ParameterizedTest(name = "{0}.{1}")
    @MethodSource("stringJavaScriptCalls")
    void strict_stringJavaScript_throwsWithTraceFromApiToCaller(Class<?> api,
            String method, Consumer<UI> call) {
        // Set before the call, since the reporter consults the configuration of the current
        // service.
        setup.getDeploymentConfiguration().setCspMode(CspMode.STRICT);

        CspViolationException exception = assertThrows(
                CspViolationException.class, () -> call.accept(ui));

        // these calls carry no detail, so the message has no detail part
        assertFalse(exception.getMessage().contains("The JavaScript is in"),
                exception.getMessage());

        assertTraceLeadsFromApiToTest(exception, api, method);
    }

    /**
     * Packs the arguments in the order the parameterized test declares them.
     */
    private static Arguments call(Class<?> api, String method,
            Consumer<UI> call) {
        return Arguments.of(api, method, call);
    }

    // a blueprint of a UI that uses JavaScript-carrying APIs that
    // do not rely on strings, so we can ascertain that these features
    // do not throw
    @Test
    void strict_javaScriptWithoutString_doesNotThrow() {
        setup.getDeploymentConfiguration().setCspMode(CspMode.STRICT);

        assertDoesNotThrow(() -> {
            ui.getElement().callJsFunction("focus");
            ui.getPage().reload();

            var listener = ui.getElement().addEventListener("click", e -> {
            });
            // A null filter removes the filter and is not treated as string JavaScript.
            listener.setFilter(null);

            ElementListenerMap.addEventData(listener, List.of());
            // The same "}value" entry also appears in a throwing case, where "event.x[0]" is the
            // only other difference.
            ElementListenerMap.addEventData(listener, List.of("}value", "]"));

            listener.synchronizeProperty("value");
            listener.mapEventTargetElement();

            // Plain property paths on event or element, optionally with "?.", pass in STRICT mode.
            listener.addEventData("event.detail.value");
            listener.addEventData("event.detail?.value");
            ElementListenerMap.addEventData(listener,
                    List.of("element.value", "event"));
            listener.addEventDataPath("event.detail?.value");
            listener.addEventDataElementPath("event.target.parentElement");
            listener.addEventDetail();
            listener.addEventDetail(AsciiDetail.class);
            listener.addEventDataElement("event.target.parentElement");
            listener.setFilter("event.isTrusted");
            listener.preventDefault();
            listener.stopPropagation();
            listener.debounce(300);

            // The snippet's JavaScript comes from the interface annotations, not from a string
            // built at runtime.
            var logger = JsSnippets.of(LoggerJs.class);
            logger.createLogger("Greeting:");

            var event = JsSnippets.of(EventJs.class);
            // The typed results feed setFilterExpression and addEventData, the string-free
            // counterparts of setFilter and addEventData(String).
            listener.setFilterExpression(event.isX(2))
                    .addEventData(event.scaledX(2));

            var button = new Clickable();
            button.addSingleClickListener(e -> {
            });
            button.addDoubleClickListener(e -> {
            });

            // These register events whose filter and event-data expressions are declared in
            // @DomEvent and @EventData annotations.
            addListener(button, KeyUpEvent.class, e -> {
            });
            addListener(button, OffsetEvent.class, e -> {
            });
            addListener(button, ElementTargetEvent.class, e -> {
            });

            // Also covers dependency collection for a class annotated with @Route.
            ui.getInternals().addComponentDependencies(RouteView.class);

            ui.addShortcutListener(() -> {
            }, Key.KEY_A, KeyModifier.CONTROL);

            var shortcutOwner = new Clickable();
            ui.add(shortcutOwner);

            // String-free counterpart of the "this.firstElementChild" locator that throws in
            // delegateShortcutToStringLocator.
            setShortcutListenOnElementLocator(JsSnippets.of(LocatorJs.class).locateFirstChild(), shortcutOwner);

            shortcutOwner.addClickShortcut(Key.ENTER).listenOn(shortcutOwner);

            // Flushes pending executions so any check deferred to them also runs inside
            // assertDoesNotThrow.
            ui.getInternals().getStateTree().runExecutionsBeforeClientResponse();
        });
    }

    // initializing a UI itself must not report a violation
    @Test
    void strict_uiStartsWithoutViolation() {
        setup.getDeploymentConfiguration().setCspMode(CspMode.STRICT);

        assertDoesNotThrow(() -> {
            // MockUI receives its session through its constructor; the WebComponentUI below must
            // be given one before doInit, and each UI gets its own id.
            new MockUI(setup.getSession()).doInit(null, 1, "app");

            var webComponentUI = new WebComponentUI();
            webComponentUI.getInternals().setSession(setup.getSession());
            webComponentUI.doInit(null, 2, "app");
        });
    }

    /**
     * Serves as the call site that the trace must start at, since the reporter removes its own
     * frames.
     */
    private static void reportFromComponent(String detail) {
        CspViolationReporter.reportStringJavaScript(detail);
    }

    // a second call site, so the same detail can be reported from two places
    private static void reportFromOtherComponent(String detail) {
        CspViolationReporter.reportStringJavaScript(detail);
    }

    /**
     * The matching case expects the violation to surface as JsFunction.of; the state tree is
     * flushed so shortcut setup that runs as a pending execution is included in the call.
     */
    private static void delegateShortcutToStringLocator(UI ui) {
        var shortcutOwner = new Clickable();
        ui.add(shortcutOwner);

        Shortcuts.setShortcutListenOnElement("this.firstElementChild",
                shortcutOwner);

        shortcutOwner.addClickShortcut(Key.ENTER).listenOn(shortcutOwner);

        ui.getInternals().getStateTree().runExecutionsBeforeClientResponse();
    }

    // without a current service instance there is no deployment configuration,
    // so CSP does not apply and string JavaScript must keep working
    @Test
    void strict_stringJavaScriptWithoutCurrentService_doesNotThrow() {
        setup.getDeploymentConfiguration().setCspMode(CspMode.STRICT);
        // STRICT stays set on the configuration, yet clearing the current instances alone disables
        // the check.
        CurrentInstance.clearAll();

        assertDoesNotThrow(() -> {
            new Element("div").executeJs("return 1");
            JsFunction.of("return 1");
        });
        assertFalse(CspViolationReporter.isEnabled());
    }

    /**
     * JUnit converts the CSV text to the CspMode enum constant by name.
     */
    @ParameterizedTest
    @CsvSource({"OFF, false", "WARN, true", "STRICT, true"})
    void isEnabled_onlyInModesThatReport(CspMode mode, boolean enabled) {
        setup.getDeploymentConfiguration().setCspMode(mode);

        assertEquals(enabled, CspViolationReporter.isEnabled());
    }

    /**
     * One source line reached twice counts as a single call site in the warning test.
     */
    private void executeJsOnUi() {
        ui.getElement().executeJs("return 1");
    }

    @ParameterizedTest
    @CsvSource({"WARN, 2", "OFF, 0"})
    void warnOrOff_stringJavaScript_runsAndLogsOncePerCallSiteOnlyInWarn(CspMode mode,
            int expectedWarnings) {
        // WARN yields 2 warnings: the two executeJsOnUi calls share one call site, and the direct
        // call below is a second. OFF yields 0.
        setup.getDeploymentConfiguration().setCspMode(mode);

        var logger = Mockito.mock(Logger.class);
        // The static stub only lasts inside this try block, so all reporting calls are made within
        // it.
        try (MockedStatic<LoggerFactory> loggerFactory = Mockito
                .mockStatic(LoggerFactory.class)) {
            loggerFactory
                    .when(() -> LoggerFactory.getLogger(CspViolationReporter.class))
                    .thenReturn(logger);

            // two distinct call sites and one of them repeated, to ascertain that the logging is per call site
            executeJsOnUi();
            executeJsOnUi();
            ui.getElement().executeJs("return 2");
        }

        // the JavaScript itself is executed in any mode
        assertEquals(3, ui.dumpPendingJsInvocations().size());

        var warnings = ArgumentCaptor.forClass(Throwable.class);
        verify(logger, times(expectedWarnings))
                .warn(anyString(), warnings.capture());
        // Each captured warning is a Throwable whose trace must start at Element.executeJs.
        for (Throwable warning : warnings.getAllValues()) {
            assertTraceLeadsFromApiToTest(warning, Element.class,
                    "executeJs");
        }
    }

    // the detail must reach the exception message
    @Test
    void strict_stringJavaScriptWithDetail_throwsWithDetailAndTraceFromApi() {
        setup.getDeploymentConfiguration().setCspMode(CspMode.STRICT);

        CspViolationException exception = assertThrows(
                CspViolationException.class,
                () -> reportFromComponent("series[2].formatter"));

        // The detail is appended as a final sentence with quotes, unlike the detail-free calls,
        // whose messages lack this part.
        assertTrue(exception.getMessage()
                .endsWith(" The JavaScript is in \"series[2].formatter\"."),
                exception.getMessage());
        assertTraceLeadsFromApiToTest(exception,
                CspModeTest.class,
                "reportFromComponent");
    }

    @Test
    void warn_stringJavaScriptWithDetail_logsOncePerCallSiteAndDetail() {
        // Four calls produce three warnings: the repeated tooltip call from reportFromComponent is
        // deduplicated, the series detail adds one, and the same tooltip detail from
        // reportFromOtherComponent adds another.
        setup.getDeploymentConfiguration().setCspMode(CspMode.WARN);

        var logger = Mockito.mock(Logger.class);
        try (MockedStatic<LoggerFactory> loggerFactory = Mockito
                .mockStatic(LoggerFactory.class)) {
            loggerFactory
                    .when(() -> LoggerFactory.getLogger(CspViolationReporter.class))
                    .thenReturn(logger);

            // the discriminator is the call site rather than the detail alone, so the same detail reached from two
            // call sites produces two warnings
            reportFromComponent("tooltip.formatter");
            reportFromComponent("tooltip.formatter");
            reportFromComponent("series[2].formatter");
            reportFromOtherComponent("tooltip.formatter");
        }

        var messages = ArgumentCaptor.forClass(String.class);
        var warnings = ArgumentCaptor.forClass(Throwable.class);
        // Captured values keep call order, which the index-based checks below rely on.
        verify(logger, times(3)).warn(messages.capture(), warnings.capture());

        // one warning per distinct call site and detail, not one per call
        assertTrue(messages.getAllValues().get(0).contains("tooltip.formatter"));
        assertTrue(messages.getAllValues().get(1).contains("series[2].formatter"));
        assertTrue(messages.getAllValues().get(2).contains("tooltip.formatter"));

        // the trace leads from the API call to the call site that actually uses it
        assertTraceLeadsFromApiToTest(warnings.getAllValues().get(0),
                CspModeTest.class, "reportFromComponent");
        assertTraceLeadsFromApiToTest(warnings.getAllValues().get(1),
                CspModeTest.class, "reportFromComponent");
        assertTraceLeadsFromApiToTest(warnings.getAllValues().get(2),
                CspModeTest.class, "reportFromOtherComponent");
    }

    @Test
    void stringJavaScriptWithNullDetail_throws() {
        // WARN rather than STRICT shows that the null check applies even when nothing would be
        // thrown.
        setup.getDeploymentConfiguration().setCspMode(CspMode.WARN);

        assertThrows(NullPointerException.class,
                () -> CspViolationReporter.reportStringJavaScript(null));
    }

    // the top frame is the API method and the reporter itself is not in the trace
    private static void assertTraceLeadsFromApiToTest(Throwable violation,
            Class<?> api, String method) {
        // The top frame's class is loaded and tested with isAssignableFrom, so a class
        // implementing an interface API such as DomListenerRegistration also matches.
        StackTraceElement[] stack = violation.getStackTrace();
        assertTrue(api.isAssignableFrom(loadClass(stack[0].getClassName())),
                stack[0].toString());
        assertEquals(method, stack[0].getMethodName());
        assertTrue(Stream.of(stack).noneMatch(frame -> frame.getClassName()
                .equals(CspViolationReporter.class.getName())),
                Arrays.toString(stack));
    }

    /**
     * A missing class becomes an AssertionError, so the test fails instead of erroring with a
     * checked exception.
     */
    private static Class<?> loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Keeps the original exception as the cause.
            throw new AssertionError(e);
        }
    }

    /**
     * $0 takes the message argument, while the annotation names the generated function's own
     * parameter "value", which the expression uses.
     */
    @JsDefinition
    interface LoggerJs extends Serializable {
        @JsExpression("console.log($0, value);")
        @JsFunctionParameterNames("value")
        JsFunction createLogger(String message);
    }

    /**
     * The return types let the results be passed directly as a listener filter and as typed event
     * data.
     */
    @JsDefinition
    interface EventJs extends Serializable {
        @JsExpression("return event.x == $0;")
        DomEventFilter isX(int i);

        @JsExpression("return event.x * $0;")
        DomEventData<Integer> scaledX(int i);
    }

    /**
     * Returns the same locator expression that delegateShortcutToStringLocator passes as a string.
     */
    @JsDefinition
    interface LocatorJs extends Serializable {
        @JsExpression("return this.firstElementChild;")
        JsFunction locateFirstChild();
    }

    /**
     * Renders as a div and adds click listeners and click shortcuts, used as a button and as a
     * shortcut owner.
     */
    @Tag("div")
    private static class Clickable extends Component
            implements ClickNotifier<Clickable> {
    }

    /**
     * Accepted by addEventDetail, yet passing it to addEventData(Class) throws in STRICT mode.
     */
    record AsciiDetail(int x, String label) {
    }

    /**
     * Its non-ASCII component name makes addEventDetail throw, unlike AsciiDetail.
     */
    record NonAsciiDetail(int größe) {
    }

    /**
     * Gives addComponentDependencies a routed component class to process.
     */
    @Route("csp")
    @Tag("div")
    private static class RouteView extends Component {
    }

    /**
     * Its filter and event-data expressions use comparison and arithmetic, yet registering it
     * through addListener does not throw, because they come from annotations.
     */
    @DomEvent(value = "offset-event", filter = "event.button === 0", preventDefault = true)
    public static class OffsetEvent extends ComponentEvent<Component> {
        public OffsetEvent(Component source, boolean fromClient, @EventData("event.clientX - element.offsetLeft") double offset) {
            super(source, fromClient);
        }
    }

    /**
     * Uses the same "event.composedPath()[0]" expression that addEventDataElement rejects when
     * given as a string.
     */
    @DomEvent(value = "element-target-event")
    public static class ElementTargetEvent extends ComponentEvent<Component> {
        public ElementTargetEvent(Component source, boolean fromClient, @EventData("event.composedPath()[0]") Element target) {
            super(source, fromClient);
        }
    }

}
