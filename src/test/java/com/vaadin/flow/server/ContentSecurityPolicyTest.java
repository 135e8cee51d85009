/*
 * Checks how ContentSecurityPolicy builds its header value, and how the CSP mode of the current
 * service governs JsFunction.of with a JavaScript string. STRICT throws a CspViolationException.
 * WARN makes the function and logs through CspViolationReporter. OFF, or no current VaadinService
 * at all, stays silent. The mode comes from the deployment configuration of the thread's
 * VaadinService, which setMode installs and each test's teardown clears.
 */
package com.vaadin.flow.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.vaadin.flow.dom.JsFunction;
import com.vaadin.flow.function.DeploymentConfiguration;
import com.vaadin.flow.internal.CspViolationReporter;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ContentSecurityPolicyTest {

    @Test
    void directives_keepOrderFoldNamesAndDropDuplicates() {
        // Names fold case, so Default-Src and default-src are one directive: the later
        // setDirective swaps a for 'none' but keeps the first position. The addSources calls merge
        // into x y z, skipping the repeated y. The removed img-src leaves no trace, and a
        // directive without sources is written as its bare name.
        var csp = new ContentSecurityPolicy().setDirective("Default-Src", "a")
                .addSources("script-src", "x", "y")
                .addSources("SCRIPT-SRC", "y", "z")
                .setDirective("upgrade-insecure-requests")
                .setDirective("img-src", "i").removeDirective("IMG-SRC")
                .setDirective("default-src", "'none'");

        assertEquals("default-src 'none'; script-src x y z;"
                + " upgrade-insecure-requests", csp.toHeaderValue());
        assertEquals(List.of("x", "y", "z"), csp.getSources("Script-Src"));
        assertEquals("ContentSecurityPolicy[" + csp.toHeaderValue() + "]",
                csp.toString());
    }

    @Test
    void invalidNameOrSource_rejectedAndPolicyUnchanged() {
        var csp = new ContentSecurityPolicy();
        // The name with a space, the source with a semicolon, the empty source and the null source
        // are all rejected. The empty header at the end shows that no call left a partial change,
        // not even the valid x before "a;b".
        assertThrows(IllegalArgumentException.class,
                () -> csp.setDirective("script src", "x"));
        assertThrows(IllegalArgumentException.class,
                () -> csp.addSources("script-src", "x", "a;b"));
        assertThrows(IllegalArgumentException.class,
                () -> csp.addSources("script-src", ""));
        assertThrows(NullPointerException.class,
                () -> csp.setDirective("script-src", "x", null));
        assertEquals("", csp.toHeaderValue());
    }

    @AfterEach
    void clearService() {
        // VaadinService.setCurrent sets a thread-local, so without this a mode set by one test
        // would reach later tests on the same thread.
        VaadinService.setCurrent(null);
    }

    private static void setMode(CspMode mode) {
        var configuration = new DeploymentConfiguration();
        configuration.setCspMode(mode);
        VaadinService.setCurrent(new VaadinService(configuration));
    }

    @Test
    void strictThrowsFromJsFunctionOf_offAndNoServiceStaySilent() {
        setMode(CspMode.STRICT);
        var violation = assertThrows(CspViolationException.class,
                () -> JsFunction.of("return 1"));

        // The trace is cut so that JsFunction.of is the top frame and no frame of
        // CspViolationReporter appears.
        StackTraceElement[] trace = violation.getStackTrace();
        assertEquals(JsFunction.class.getName() + ".of",
                trace[0].getClassName() + "." + trace[0].getMethodName());
        assertTrue(Stream.of(trace).noneMatch(frame -> frame.getClassName()
                .equals(CspViolationReporter.class.getName())));
        assertTrue(CspViolationReporter.isEnabled());

        // Under OFF, and again with no service at all, the reporter is off and JsFunction.of
        // returns without throwing.
        setMode(CspMode.OFF);
        assertFalse(CspViolationReporter.isEnabled());
        JsFunction.of("return 1");
        VaadinService.setCurrent(null);
        assertFalse(CspViolationReporter.isEnabled());
        JsFunction.of("return 1");
    }

    @Test
    void warn_logsOncePerCallSiteAndDetail_andMakesTheFunction() {
        setMode(CspMode.WARN);
        var logger = Mockito.mock(Logger.class);
        // The mocked LoggerFactory applies only inside this block, where the reporter's logger is
        // the mock.
        try (MockedStatic<LoggerFactory> factory = Mockito
                .mockStatic(LoggerFactory.class)) {
            factory.when(() -> LoggerFactory
                    .getLogger(CspViolationReporter.class)).thenReturn(logger);
            // Warnings are kept once per call site and detail. The first loop pass logs twice,
            // once from JsFunction.of and once for "a"; the second pass hits the same sites and
            // logs nothing. The calls at 848 and 849 add two more, giving the four verified below.
            for (int i = 0; i < 2; i++) {
                assertNotNull(JsFunction.of("return 1"));
                CspViolationReporter.reportStringJavaScript("a");
            }
            JsFunction.of("return 2");
            CspViolationReporter.reportStringJavaScript("b");
        }
        verify(logger, times(4)).warn(anyString(), any(Throwable.class));
        assertThrows(NullPointerException.class,
                () -> CspViolationReporter.reportStringJavaScript(null));
    }
}
