/*
 * Checks the proxies that JsDefinitionProxy builds for interfaces annotated with JsDefinition.
 * Definitions that extend JsSnippets return values carrying their JsCall (definition, method name,
 * arguments, expression) and their captures. Definitions that extend JsInvokers instead queue each
 * call as a JavaScript invocation on a UI, or hand it to a given runner, and decode the result to
 * the declared type. checkDefinition rejects each badly formed nested interface with a message
 * naming its reason. isDefinition, by contrast, only looks at the annotation.
 */
package com.vaadin.flow.js;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vaadin.flow.component.internal.PendingJavaScriptInvocation;
import com.vaadin.flow.component.internal.UIInternals;
import com.vaadin.flow.component.page.JavaScriptResult;
import com.vaadin.flow.component.page.PendingJavaScriptResult;
import com.vaadin.flow.dom.DomEventData;
import com.vaadin.flow.dom.DomEventFilter;
import com.vaadin.flow.dom.JsFunction;
import com.vaadin.flow.internal.JacksonUtils;
import com.vaadin.flow.js.internal.JsWithExecutionContext;
import com.vaadin.tests.util.MockUI;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class JsDefinitionProxyTest {

    @JsDefinition
    interface Snippets extends JsSnippets {
        /**
         * The varargs are flattened, so join("a", "b", "c") has the three captures a, b and c,
         * which fill $0, $1 and $2.
         */
        @JsExpression("return $0 + $1 + $2;")
        JsFunction join(String first, String... rest);

        @JsExpression("return event.x == $0;")
        DomEventFilter isX(int x);

        @JsExpression("return event.x * $0;")
        DomEventData<Integer> scaledX(int x);

        @JsExpression("return $0;")
        Marker mark(String name);
    }

    /**
     * A return type that extends JsSnippet and declares no methods of its own, so the proxy alone
     * implements it.
     */
    interface Marker extends JsSnippet {
    }

    @Test
    void snippets_carryTheirCallAndCaptures() {
        var snippets = JsSnippets.of(Snippets.class);

        JsFunction join = snippets.join("a", "b", "c");
        assertEquals("return $0 + $1 + $2;",
                join.getDeclaredCall().getExpression());
        assertEquals(List.of("a", "b", "c"), join.getCaptures());
        assertEquals("isX", snippets.isX(1).declaredCall().methodName());
        assertEquals(List.of(2), snippets.scaledX(2).declaredCall().arguments());

        // Snippet proxies compare by their call, so two mark("x") results are equal with equal
        // hashes, while mark("y") is not equal.
        Marker mark = snippets.mark("x");
        assertEquals(snippets.mark("x"), mark);
        assertEquals(snippets.mark("x").hashCode(), mark.hashCode());
        assertNotEquals(snippets.mark("y"), mark);
        assertEquals("mark", JsDefinitionProxy.findDeclaredCall(mark).methodName());
        // findDeclaredCall finds the call only on a returned proxy such as Marker; for a
        // JsFunction it gives null, and getDeclaredCall is used instead.
        assertNull(JsDefinitionProxy.findDeclaredCall(join));
    }

    /**
     * A method without JsExpression runs on the element as this.<name>(...), and JsCalledWith
     * swaps the JavaScript name, so scroll(1, 2) queues this.scrollTo($0, $1).
     */
    @JsDefinition
    interface Calls extends JsInvokers {
        @JsExpression("run($0)")
        void run(String value);

        @JsExpression("pending()")
        PendingJavaScriptResult pending();

        @JsExpression("numbers()")
        JavaScriptResult<List<Integer>> numbers();

        void focus();

        @JsCalledWith("scrollTo")
        void scroll(int x, int y);
    }

    /**
     * T is only bound in StringEcho, so the proxy has to resolve the type argument from the
     * definition it was made for in order to decode the echo result.
     */
    interface Echo<T> extends JsInvokers {
        @JsExpression("$0")
        JavaScriptResult<T> echo(T value);
    }

    @JsDefinition
    interface StringEcho extends Echo<String> {
    }

    @Test
    void invokers_queueTheCallsAndDecodeTheirResults() {
        MockUI ui = new MockUI();
        Calls calls = ui.getElement().executeJs(Calls.class);
        List<Object> results = new ArrayList<>();

        calls.run("a");
        PendingJavaScriptResult pending = calls.pending();
        // Both the success and the error handler append to the same list, so the list shows which
        // handler got what, and in what order.
        pending.then(results::add, results::add);
        JavaScriptResult<List<Integer>> numbers = calls.numbers();
        numbers.then(results::add, results::add);
        var future = numbers.toCompletableFuture();
        calls.focus();
        calls.scroll(1, 2);

        List<PendingJavaScriptInvocation> queued = ui.dumpPendingJsInvocations();
        assertEquals(List.of("run($0)", "pending()", "numbers()", "this.focus()",
                "this.scrollTo($0, $1)"), queued.stream()
                .map(invocation -> invocation.getInvocation().getExpression())
                .toList());
        assertEquals(List.of("a"), queued.get(0).getInvocation().getParameters());
        // The PendingJavaScriptResult returned is the queued invocation itself, already marked as
        // sent.
        assertSame(pending, queued.get(1));
        assertTrue(pending.isSentToBrowser());

        // The error value "boom" reaches the error handler of pending. The JSON [1, 2] is decoded
        // to List<Integer> from the declared type argument, and it also completes the future.
        queued.get(1).completeExceptionally(JacksonUtils.createNode("boom"));
        queued.get(2).complete(JacksonUtils.createNode(List.of(1, 2)));
        assertEquals(List.of("boom", List.of(1, 2)), results);
        assertEquals(List.of(1, 2), future.join());
    }

    @Test
    void create_handsTheCallToTheRunner_andDecodesABoundTypeArgument() {
        var invocation = new PendingJavaScriptInvocation(
                new UIInternals.JavaScriptInvocation(null, "", List.of()));
        // The runner gets the JsCall with StringEcho, not Echo, as its definition, and returns the
        // invocation that the test later completes by hand.
        StringEcho echo = JsDefinitionProxy.create(StringEcho.class, call -> {
            assertEquals(new JsCall(StringEcho.class, "echo", List.of("hi")),
                    call);
            return invocation;
        });

        List<String> results = new ArrayList<>();
        echo.echo("hi").then(results::add, null);
        invocation.complete(JacksonUtils.createNode("hi"));

        assertEquals(List.of("hi"), results);
    }


    /**
     * Each type from here to NoOwnMethods breaks one rule and is matched by name to a reason in
     * the CsvSource below.
     */
    static class NotAnInterface {
    }

    @JsDefinition
    interface Neither {
    }

    @JsDefinition
    interface Both extends JsInvokers, JsSnippets {
    }

    interface Unannotated extends JsInvokers {
    }

    /**
     * JsFunctionParameterNames is rejected on the definition type itself.
     */
    @JsDefinition
    @JsFunctionParameterNames("a")
    interface NamedDefinition extends JsInvokers {
    }

    @JsDefinition
    interface Undeclared extends JsSnippets {
        JsFunction f();
    }

    /**
     * With JsStringFallback every method needs a JsExpression, because the fallback is matched by
     * that JavaScript; focus has none.
     */
    @JsDefinition
    @JsStringFallback
    interface Unmatchable extends JsInvokers {
        void focus();
    }

    @JsDefinition
    interface Unanswerable extends JsInvokers {
        @JsExpression("1")
        String f();
    }

    @JsDefinition
    interface Untyped extends JsInvokers {
        @JsExpression("1")
        JavaScriptResult<?> f();
    }

    @JsDefinition
    interface InJava extends JsInvokers {
        default void f() {
        }
    }

    @JsDefinition
    interface WithContext extends JsSnippets {
        @JsWithExecutionContext
        @JsExpression("1")
        JsFunction f();
    }

    /**
     * Parameter names are rejected on a method that returns void.
     */
    @JsDefinition
    interface NamedInvoker extends JsInvokers {
        @JsFunctionParameterNames("a")
        @JsExpression("1")
        void f();
    }

    @JsDefinition
    interface BadParameterName extends JsSnippets {
        @JsFunctionParameterNames("this")
        @JsExpression("1")
        JsFunction f();
    }

    /**
     * A snippet return type may not declare methods of its own, since the proxy has no JavaScript
     * for m.
     */
    interface TypeWithMethods extends JsSnippet {
        void m();
    }

    @JsDefinition
    interface ReturnsTypeWithMethods extends JsSnippets {
        @JsExpression("1")
        TypeWithMethods f();
    }

    /**
     * F is left unannotated, so the import cases below inherit f from it and differ only in their
     * imports.
     */
    interface F extends JsInvokers {
        @JsExpression("1")
        void f();
    }

    /**
     * Snippets are rejected as soon as they import a module, whatever names the import binds.
     */
    @JsDefinition
    @JsDefinitionImport(from = "m", namespace = "m")
    interface SnippetImport extends JsSnippets {
        @JsExpression("1")
        JsFunction f();
    }

    @JsDefinition
    @JsStringFallback
    @JsDefinitionImport(from = "m", namespace = "m")
    interface FallbackImport extends F {
    }

    @JsDefinition
    @JsDefinitionImport(from = "m")
    interface NoNames extends F {
    }

    @JsDefinition
    @JsDefinitionImport(from = "m", namespace = "$0")
    interface ArgumentName extends F {
    }

    /**
     * The name a is bound twice, once as a default export of m and once as an export of n, so the
     * definition is rejected.
     */
    @JsDefinition
    @JsDefinitionImport(from = "m", defaultExport = "a")
    @JsDefinitionImport(from = "n", exports = "a")
    interface TwiceNamed extends F {
    }

    /**
     * The imports sit on an interface whose only method, f, is inherited from F.
     */
    @JsDefinition
    @JsDefinitionImport(from = "m", namespace = "m")
    interface NoOwnMethods extends F {
    }

    /**
     * Each row gives a nested type's simple name and a part of the message that checkDefinition
     * must throw for it.
     */
    @ParameterizedTest
    @CsvSource({
            "NotAnInterface, is not an interface",
            "Neither, extends neither",
            "Both, extends both",
            "Unannotated, is not annotated with @JsDefinition",
            "NamedDefinition, not to a JavaScript definition",
            "Undeclared, declares no JavaScript to run for f",
            "Unmatchable, but has focus without it",
            "Unanswerable, can not be answered with",
            "Untyped, without a type to convert the result to",
            "InJava, has f implemented in Java",
            "WithContext, annotated with @JsWithExecutionContext",
            "NamedInvoker, only applies to a method that returns",
            "BadParameterName, which is not a JavaScript identifier",
            "ReturnsTypeWithMethods, which declares m",
            "SnippetImport, can not wait for a module to load",
            "FallbackImport, can not name what a module exports",
            "NoNames, with no names to import",
            "ArgumentName, can not be imported as a name",
            "TwiceNamed, more than once in",
            "NoOwnMethods, declares no method of its own" })
    void checkDefinition_rejectsWithItsReason(String name, String reason)
            throws ClassNotFoundException {
        // Nested classes have binary names joined with $, which is why the name is built as
        // Outer$Name.
        Class<?> definition = Class.forName(getClass().getName() + "$" + name);
        var error = assertThrows(IllegalArgumentException.class,
                () -> JsDefinitionProxy.checkDefinition(definition));
        // The actual message is passed as the failure text, so a mismatch shows what was thrown.
        assertTrue(error.getMessage().contains(reason), error.getMessage());
    }

    @Test
    void isDefinition_needsAnAnnotatedInterface() {
        // Neither is rejected by checkDefinition yet still counts as a definition: an annotated
        // interface is enough here.
        assertTrue(JsDefinitionProxy.isDefinition(Neither.class));
        assertFalse(JsDefinitionProxy.isDefinition(Unannotated.class));
    }
}
