package com.vaadin.flow.internal;

import com.vaadin.flow.function.DeploymentConfiguration;
import com.vaadin.flow.server.CspMode;
import com.vaadin.flow.server.CspViolationException;
import com.vaadin.flow.server.VaadinService;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.LoggerFactory;

/**
 * Helper for logging warnings related to Content Security Policy violations.
 * Whether a warning is logged or an exception is thrown depends on the value of
 * {@link com.vaadin.flow.server.CspMode}.
 *
 */
public final class CspViolationReporter {
    private static final String MESSAGE = "JavaScript is sent to the browser as a string, "
            + "which the browser has to compile and a Content Security Policy "
            + "without 'unsafe-eval' blocks. "
            + "The stack trace leads from the API to the code that called it.";

    /**
     * Weak keys let a service that is no longer referenced be collected together with its set. The
     * map is synchronized because WeakHashMap is not thread-safe on its own.
     */
    private static final Map<VaadinService, Set<String>> warnedCalls =
            Collections.synchronizedMap(new WeakHashMap<>());

    private CspViolationReporter() {
    }

    /** Reports the use of string-based JavaScript within the current
     * request. */
    public static void reportStringJavaScript() {
        // A null detail leaves the JavaScript text out of both the message and the deduplication
        // key.
        reportStringJavaScriptWithDetail(null);
    }

    /**
     * Reports the use of string-based JavaScript within the current request of
     * a strict-mode Content Security Policy.
     *
     * @param javaScript
     *            the full string of JavaScript, not {@code null}
     */
    public static void reportStringJavaScript(String javaScript) {
        Objects.requireNonNull(javaScript, "The detail must not be null");
        reportStringJavaScriptWithDetail(javaScript);
    }

    /**
     * Returns whether CSP warnings are enabled for the current vaadin service
     * and resulting deployment configuration.
     *
     * @return {@code true} if CSP mode is not OFF, {@code false} otherwise.
     */
    public static boolean isEnabled() {
        return isEnabled(getCspMode(VaadinService.getCurrent()));
    }

    private static boolean isEnabled(CspMode cspMode) {
        return cspMode == CspMode.WARN || cspMode == CspMode.STRICT;
    }

    private static CspMode getCspMode(VaadinService vaadinService) {
        DeploymentConfiguration deploymentConfiguration = vaadinService == null ? null
                : vaadinService.getDeploymentConfiguration();

        return deploymentConfiguration == null ? CspMode.OFF
                : deploymentConfiguration.getCspMode();
    }

    private static void reportStringJavaScriptWithDetail(String detail) {
        VaadinService service = VaadinService.getCurrent();
        CspMode cspMode = getCspMode(service);
        if (!isEnabled(cspMode)) {
            return;
        }
        var message = detail == null ? MESSAGE 
                : MESSAGE + " The JavaScript is in \"" + detail + "\".";
        var violation = new CspViolationException(message);

        // strip the first two stack frames, they are the internal callers
        var stackTrace = violation.getStackTrace();
        // Frames 0 and 1 are reportStringJavaScriptWithDetail and the public
        // reportStringJavaScript overload, so the trace starts at the caller of the API. Adding
        // another internal hop would need a larger offset.
        violation.setStackTrace(
                Arrays.copyOfRange(stackTrace, 2, stackTrace.length));

        // Strict mode throws before any deduplication, so every call throws, not only the first
        // per call site.
        if (cspMode == CspMode.STRICT) {
            throw violation;
        }

        // WARN mode, avoid log flooding by logging each call site only once
        // per service
        var callSite = getCallSite(violation.getStackTrace());
        // Including the detail makes the same call site log again for each different JavaScript
        // string.
        var logKey = detail == null ? callSite : detail + "\n" + callSite;
        // The service is non-null here because a null service yields OFF. add returns true only
        // for a new key, so each key is logged once per service.
        if (warnedCalls
                .computeIfAbsent(service,
                        unused -> ConcurrentHashMap.newKeySet())
                .add(logKey)) {
            LoggerFactory.getLogger(CspViolationReporter.class).warn(message,
                    violation);
        }
    }

    // The top of the stack trace is a call to the framework,
    // find the application code that has called that.
    private static String getCallSite(StackTraceElement[] stackTrace) {
        StringBuilder callSite = new StringBuilder();
        // Frames are collected up to and including the first application class. If there is none,
        // the whole trace becomes the key.
        for (StackTraceElement element : stackTrace) {
            callSite.append(element).append('\n');
            if (StackTraceUtil
                    .isApplicationClass(element.getClassName())) {
                break;
            }
        }
        return callSite.toString();
    }

}
