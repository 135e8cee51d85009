/*
 * Gives tests a UI backed by a Mockito session, so no real service or request is needed, and lets
 * them read the JavaScript the UI queued.
 */
package com.vaadin.tests.util;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.internal.PendingJavaScriptInvocation;
import com.vaadin.flow.server.VaadinSession;

import java.util.List;

import org.mockito.Mockito;

/**
 * A UI in a mocked session whose lock the current thread holds.
 */
public class MockUI extends UI {

    public MockUI() {
        VaadinSession session = Mockito.mock(VaadinSession.class);
        // Only hasLock is stubbed; every other session method keeps its Mockito default.
        Mockito.when(session.hasLock()).thenReturn(true);
        getInternals().setSession(session);
    }

    public List<PendingJavaScriptInvocation> dumpPendingJsInvocations() {
        return getInternals().dumpPendingJavaScriptInvocations();
    }
}
