package com.vaadin.flow.js;

import com.vaadin.flow.component.internal.TypedJavaScriptResultUtil;
import com.vaadin.flow.component.page.JavaScriptResult;
import com.vaadin.flow.component.page.PendingJavaScriptResult;
import com.vaadin.flow.dom.DomEventData;
import com.vaadin.flow.dom.DomEventFilter;
import com.vaadin.flow.dom.JsFunction;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.internal.BundleUtils;
import com.vaadin.flow.internal.JacksonCodec;
import com.vaadin.flow.internal.JacksonUtils;
import com.vaadin.flow.internal.JsStringFallbacks;
import com.vaadin.flow.internal.ReflectTools;
import com.vaadin.flow.internal.ReflectionCache;
import com.vaadin.flow.js.internal.JsDefinitionImports;
import com.vaadin.flow.js.internal.JsWithExecutionContext;

import java.io.Serializable;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

import tools.jackson.databind.JavaType;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.type.TypeFactory;

/**
 * Checks JavaScript definitions, interfaces annotated with
 * {@link JsDefinition}, and creates instances of them.
 * <p>
 * Declares the JavaScript to run as methods of a subtype of {@link JsInvokers}
 * invoked through {@link #create(Class, SerializableFunction)}, or the
 * snippets to pass to Java as methods of a subtype of {@link JsSnippets}
 * created with {@link #createSnippets(Class)}.
 * <p>
 * The {@code @JsDefinition} annotation is needed for the build to find
 * the definitions.
 */
public final class JsDefinitionProxy {

    /**
     * Kind of the definition a declaration extends,
     * from {@link JsDefinitionProxy#checkDefinition}.
     */
    public enum Kind {
        /**
         * Extends {@link JsInvokers},
         * runs the JavaScript its methods declare when the methods are called.
         */
        CALLS,
        /**
         * Extends {@link JsSnippets},
         * returns snippets for the Java code of the app.
         */
        SNIPPETS
    }

    /**
     * Caches validated definitions by their type. Cleared before a hotswap,
     * so the API of a changed definition is checked again.
     */
    private static final ReflectionCache<Object, Kind> checkedDefinitions = ReflectionCache.clearedBeforeHotswap(
            JsDefinitionProxy::checkDefinition);

    /**
     * Caches the types the results of the methods of each definition that
     * return {@link JavaScriptResult} are converted to.
     */
    private static final ReflectionCache<Object, Map<Method, JavaType>> resultTypes = ReflectionCache
            .clearedBeforeHotswap(
                    JsDefinitionProxy::collectResultTypes);

    /**
     * Caches whether an interface has any imports, including the imports
     * declared on the types it extends.
     */
    private static final ReflectionCache<Object, Boolean> importingInterfaces = ReflectionCache
            .clearedBeforeHotswap(
                    type -> !JsDefinitionImports.collect(type).isEmpty());

    /**
     * Appended to the message for methods whose return type fits neither kind of definition.
     */
    private static final String RETURN_TYPES = "An interface that extends "
            + JsInvokers.class.getSimpleName() + " declares JavaScript to run,"
            + " with methods returning void, " + JavaScriptResult.class
            .getSimpleName() + " or " + PendingJavaScriptResult.class
            .getSimpleName() + ","
            + " and one that extends " + JsSnippets.class.getSimpleName()
            + " declares snippets, with methods returning "
            + JsFunction.class.getSimpleName() + ", "
            + JsSnippet.class.getSimpleName() + ", " + DomEventFilter.class
            .getSimpleName() + ", "
            + DomEventData.class.getSimpleName()
            + " or an interface that extends " + JsSnippet.class.getSimpleName();

    private JsDefinitionProxy() {
    }

    /**
     * Creates an instance of the given definition type that runs
     * the JavaScript it declares by passing the method invocations, as
     * {@link JsCall}s with the definition type, the called method and
     * its arguments, to {@code runner}.
     *
     * @param definitionType
     *            interface that extends {@link JsInvokers}
     *            and declares the JavaScript to run, must not be {@code null}
     * @param runner
     *            runs a call and returns the pending result, not {@code null}
     * @param <T>
     *            definition type
     * @return instance of the definition type
     */
    public static <T extends JsInvokers> T create(Class<T> definitionType,
            SerializableFunction<JsCall, PendingJavaScriptResult> runner) {
        Objects.requireNonNull(definitionType, "Definition type cannot be null");
        Objects.requireNonNull(runner, "Runner cannot be null");

        // The cache runs checkDefinition on first use, so an invalid definition throws its own
        // IllegalArgumentException here. After that, later calls reuse the stored kind until the
        // next hotswap.
        if (checkedDefinitions.get(definitionType) != Kind.CALLS) {
            throw new IllegalArgumentException(definitionType.getName()
                    + " does not extend " + JsInvokers.class.getSimpleName());
        }

        BundleUtils.checkJsFunctionsBundled(definitionType,
                () -> collectFunctionIds(definitionType));

        // The cast is unchecked but holds, since the proxy implements only definitionType. The
        // proxy is defined in the definition's own class loader, so that loader must be able to
        // see the interface.
        return (T) Proxy.newProxyInstance(definitionType.getClassLoader(),
                new Class<?>[] { definitionType },
                new JsDefinitionHandler(runner, definitionType));
    }

    /**
     * Creates an instance of the given definition type that returns
     * the snippets its methods declare for the Java code of the app.
     *
     * @param definitionType
     *            interface that extends {@link JsSnippets}
     *            and declares snippets, must not be {@code null}
     * @param <T>
     *            definition type
     * @return instance of the definition type
     */
    public static <T extends JsSnippets> T createSnippets(
            Class<T> definitionType) {
        Objects.requireNonNull(definitionType, "Definition type cannot be null");

        if (checkedDefinitions.get(definitionType) != Kind.SNIPPETS) {
            throw new IllegalArgumentException(definitionType.getName()
                    + " does not extend " + JsSnippets.class.getSimpleName());
        }

        BundleUtils.checkJsFunctionsBundled(definitionType,
                () -> collectFunctionIds(definitionType));

        // Unlike create, no runner is taken: snippets are only built on the server and never run
        // here.
        return (T) Proxy.newProxyInstance(definitionType.getClassLoader(),
                new Class<?>[] { definitionType },
                new JsSnippetHandler(definitionType));
    }

    /**
     * Checks that the given type is an interface that extends exactly one of
     * {@link JsInvokers} and {@link JsSnippets}, is annotated with
     * {@link JsDefinition}, and that its methods are neither default nor
     * static, declare their JavaScript and return a supported type.
     *
     * @param definitionType
     *            interface to check, not {@code null}
     * @return the kind of the definition: invocations or snippets
     */
    public static Kind checkDefinition(Class<?> definitionType) {
        if (!definitionType.isInterface()) {
            throw new IllegalArgumentException(
                    definitionType.getName() + " is not an interface");
        }

        boolean invokers = JsInvokers.class.isAssignableFrom(definitionType);
        boolean snippets = JsSnippets.class.isAssignableFrom(definitionType);
        // Equal flags mean the interface extends both of the two or neither of them, and both
        // cases are rejected.
        if (invokers == snippets) {
            throw new IllegalArgumentException(definitionType.getName()
                    + (invokers
                            ? " extends both " + JsInvokers.class.getSimpleName()
                                    + " and "
                                    + JsSnippets.class.getSimpleName()
                            : " extends neither "
                                    + JsInvokers.class.getSimpleName()
                                    + " nor " + JsSnippets.class
                                            .getSimpleName())
                    + ". Extend " + JsInvokers.class.getSimpleName()
                    + " for JavaScript that runs when a method is called,"
                    + " or " + JsSnippets.class.getSimpleName()
                    + " for methods that return snippets");
        }

        if (!definitionType.isAnnotationPresent(JsDefinition.class)) {
            throw new IllegalArgumentException(definitionType.getName()
                    + " is not annotated with @" + JsDefinition.class
                            .getSimpleName()
                    + ", which the build finds the JavaScript definitions by."
                    + " Annotate the interface with @"
                    + JsDefinition.class.getSimpleName());
        }

        // Parameter names are given per method or per snippet type,
        // not to a definition.
        if (definitionType
                .isAnnotationPresent(JsFunctionParameterNames.class)) {
            throw new IllegalArgumentException(definitionType.getName()
                    + " is annotated with @"
                    + JsFunctionParameterNames.class.getSimpleName()
                    + ", which applies to a method that returns a "
                    + JsSnippet.class.getSimpleName()
                    + " or to a snippet type," + " not to a JavaScript"
                    + " definition." + " Annotate each method instead");
        }

        checkMethods(definitionType, snippets);
        return snippets ? Kind.SNIPPETS : Kind.CALLS;
    }

    /**
     * Only methods with declared JavaScript get a function id. Default and static methods never
     * reach here, since checkDefinition rejected them first.
     */
    private static List<String> collectFunctionIds(Class<?> definitionType) {
        return Stream.of(definitionType.getMethods())
                .filter(method -> JsCall.declaredExpression(method) != null)
                .map(method -> JsStringFallbacks.functionId(definitionType,
                        method))
                .toList();
    }

    /**
     * Checks whether the given type is the definition of JavaScript,
     * an interface annotated with {@link JsDefinition},
     * with an instance made with {@link JsDefinitionProxy#create}
     * or {@link JsDefinitionProxy#createSnippets}.
     *
     * @param type
     *            type to check
     * @return whether {@code type} is a definition
     */
    public static boolean isDefinition(Class<?> type) {
        // Only the interface and the annotation are tested. Whether the definition is valid is
        // left to create and createSnippets.
        return type.isInterface()
                && type.isAnnotationPresent(JsDefinition.class);
    }

    private static void checkMethods(Class<?> definitionType, boolean snippets) {
        List<String> undeclared = new ArrayList<>();
        List<String> unanswerable = new ArrayList<>();
        List<String> untyped = new ArrayList<>();
        List<String> inJava = new ArrayList<>();
        Set<Class<?>> importingTypes = new LinkedHashSet<>();
        importingTypes.add(definitionType);
        Set<Class<?>> declaringTypes = new HashSet<>();
        List<String> unmatchable = new ArrayList<>();
        boolean fallback = definitionType
                .isAnnotationPresent(JsStringFallback.class);
        var types = TypeFactory.createDefaultInstance();

        for (Method method : ReflectTools
                .getCurrentPublicMethods(definitionType)) {
            // Every interface that contributes a method has its imports checked. The set is
            // ordered, so the definition's own imports are checked first.
            importingTypes.add(method.getDeclaringClass());
            // Only the definition type itself can be in importingTypes without declaring a method.
            // That is the case the declaresMethods check below catches.
            declaringTypes.add(method.getDeclaringClass());
            // Default and static methods are implemented in Java rather than
            // declaring JavaScript.
            if (method.isDefault() || Modifier.isStatic(method.getModifiers())) {
                inJava.add(method.getName());
                continue;
            }
            // Each failing method goes into exactly one list, because of the continue statements.
            // The errors are thrown after the loop, so one message names every method with the
            // same fault.
            if (JsCall.declaredExpression(method) == null) {
                undeclared.add(method.getName());
                continue;
            }
            // With a string fallback, the JavaScript must be written out in @JsExpression. A
            // method whose JavaScript is declared in any other way is rejected.
            if (fallback && !method.isAnnotationPresent(JsExpression.class)) {
                unmatchable.add(method.getName());
                continue;
            }
            // This is tested before the return-type check, so a raw JavaScriptResult, or one with
            // a wildcard, gets the message about the missing type argument rather than the general
            // one.
            if (!snippets && method
                    .getReturnType() == JavaScriptResult.class && typedResultType(
                            method, definitionType, types) == null) {
                untyped.add(method.getName());
                continue;
            }
            if (snippets ? !returnsSnippet(method)
                    : !returnsInvocationResult(method)) {
                unanswerable.add(method.getName());
                continue;
            }

            if (snippets) {
                checkSnippetType(definitionType, method);
                if (method.isAnnotationPresent(JsWithExecutionContext.class)) {
                    throw new IllegalArgumentException(definitionType.getName()
                            + " has " + method.getName() + " annotated with @"
                            + JsWithExecutionContext.class
                                    .getSimpleName()
                            + ", which only applies to a method that runs"
                            + " JavaScript when it is called");
                }
                // Parameter names are declared for the method that returns
                // the snippet.
                JsCall.getFunctionParameterNames(method);
            } else if (method
                    .isAnnotationPresent(JsFunctionParameterNames.class)) {
                throw new IllegalArgumentException(definitionType.getName()
                        + " has " + method.getName() + " annotated with @"
                        + JsFunctionParameterNames.class.getSimpleName()
                        + ", which only applies to a method that returns a "
                        + JsSnippet.class.getSimpleName());
            }
        }
        // The lists are thrown in a fixed order: undeclared, unmatchable, unanswerable, untyped,
        // then in Java. Only the first non-empty list is reported.
        if (!undeclared.isEmpty()) {
            throw new IllegalArgumentException(definitionType.getName()
                    + " declares no JavaScript to run for "
                    + String.join(", ", undeclared)
                    + ". Annotate every method with @"
                    + JsExpression.class.getSimpleName()
                    + (snippets ? ""
                            : ", or declare it in an interface that extends "
                                    + JsInvokers.class.getSimpleName()
                                    + " to call the method of the same name"
                                    + " on the element"));
        }
        if (!unmatchable.isEmpty()) {
            throw new IllegalArgumentException(definitionType.getName()
                    + " is annotated with @"
                    + JsStringFallback.class.getSimpleName()
                    + ", which matches a string by the JavaScript a method"
                    + " declares in @" + JsExpression.class.getSimpleName()
                    + ", but has " + String.join(", ", unmatchable)
                    + " without it. Annotate every method with @" + JsExpression
                            .class.getSimpleName());
        }
        if (!unanswerable.isEmpty()) {
            throw new IllegalArgumentException(definitionType.getName()
                    + " has " + String.join(", ", unanswerable)
                    + " returning something that can not be answered with."
                    + " " + RETURN_TYPES);
        }
        if (!untyped.isEmpty()) {
            throw new IllegalArgumentException(definitionType.getName()
                    + " has " + String.join(", ", untyped)
                    + " returning " + JavaScriptResult.class.getSimpleName()
                    + " without a type to convert the result to."
                    + " Declare a concrete type argument, such as "
                    + JavaScriptResult.class.getSimpleName()
                    + "<Integer>, or return " + PendingJavaScriptResult.class
                            .getSimpleName()
                    + " for the JSON value");
        }
        if (!inJava.isEmpty()) {
            throw new IllegalArgumentException(definitionType.getName()
                    + " has " + String.join(", ", inJava)
                    + " implemented in Java, which is not what an interface"
                    + " that declares JavaScript is for."
                    + " Annotate every method with @"
                    + JsExpression.class.getSimpleName()
                    + ", and compose the calls in the class that makes them");
        }
        // Imports are checked only after all methods passed, so a method error is reported before
        // an import error.
        for (Class<?> importingType : importingTypes) {
            checkImports(definitionType, importingType, snippets,
                    declaringTypes.contains(importingType));
        }
    }

    private static void checkImports(Class<?> definitionType,
            Class<?> importingType, boolean snippets,
            boolean declaresMethods) {
        JsDefinitionImport[] imports = importingType
                .getDeclaredAnnotationsByType(
                        JsDefinitionImport.class);
        if (imports.length == 0) {
            return;
        }

        // For an inherited import, the message reads for example "app.Chart extends app.Base,
        // which is annotated with ...".
        String declarer = importingType == definitionType
                ? definitionType.getName()
                : definitionType.getName() + " extends "
                        + importingType.getName() + ", which";
        // Any import in a snippet definition is rejected, whatever it names.
        if (snippets) {
            throw new IllegalArgumentException(declarer + " is annotated with"
                    + " @" + JsDefinitionImport.class.getSimpleName() + ", which"
                    + " only applies to an interface that extends"
                    + " " + JsInvokers.class.getSimpleName() + "."
                    + " The function of a snippet is not asynchronous,"
                    + " so it can not wait for a module to load");
        }

        if (definitionType.isAnnotationPresent(JsStringFallback.class)) {
            throw new IllegalArgumentException(declarer
                    + " is annotated with" + " @" + JsDefinitionImport.class
                            .getSimpleName() + ","
                    + " which does not apply to an interface annotated with"
                    + " @" + JsStringFallback.class.getSimpleName()
                    + ": the string it stands in for can not name"
                    + " what a module exports");
        }

        // Names must be unique across all the imports of one interface. The same name in two
        // different interfaces of the hierarchy is not compared here.
        Set<String> names = new HashSet<>();
        for (JsDefinitionImport declared : imports) {
            List<JsDefinitionImports.Binding> bindings = JsDefinitionImports
                    .collectBindings(declared);
            // An import that binds no names is rejected; @JsModule is the way to load a module
            // only for its side effects.
            if (bindings.isEmpty()) {
                throw new IllegalArgumentException(declarer + " has"
                        + " @" + JsDefinitionImport.class.getSimpleName()
                        + "(from = \"" + declared.from() + "\") with"
                        + " no names to import."
                        + " Declare a defaultExport, a namespace or exports,"
                        + " or use @JsModule"
                        + " to load the module for its side effects");
            }

            for (JsDefinitionImports.Binding binding : bindings) {
                String name = binding.name();
                // An imported name must be a usable identifier that does not
                // clash with the argument names or $executionContext.
                if (!JsCall.isParameterName(name) || "$executionContext"
                        .equals(name)) {
                    throw new IllegalArgumentException(declarer + " declares"
                            + " '" + name + "' in @"
                            + JsDefinitionImport.class.getSimpleName()
                            + "(from = \"" + declared.from() + "\"),"
                            + " which can not be imported as a name."
                            + " Use a JavaScript identifier that is not a"
                            + " reserved word, not $0, $1, ..., which name"
                            + " the arguments, and not $executionContext."
                            + " Import a module whose export can not be named"
                            + " so as a namespace");
                }

                // HashSet.add returns false for a name seen before, whether it came from the same
                // import or another one.
                if (!names.add(name)) {
                    throw new IllegalArgumentException(declarer + " declares"
                            + " '" + name + "' more than once in @"
                            + JsDefinitionImport.class.getSimpleName()
                            + ". Import one of them as a namespace");
                }
            }
        }

        // This runs only after the names were checked, so a bad name is reported before a
        // misplaced import.
        if (!declaresMethods) {
            throw new IllegalArgumentException(declarer + " is annotated with"
                    + " @" + JsDefinitionImport.class.getSimpleName() + " but"
                    + " declares no method of its own. The imports are given"
                    + " to the methods of the interface that declares them,"
                    + " so annotate the interface that declares the methods"
                    + " that use them");
        }
    }

    private static void checkSnippetType(Class<?> definitionType,
            Method method) {
        Class<?> snippetType = method.getReturnType();
        // JsFunction, JsSnippet and the event types are not application snippet types, so they
        // skip this check.
        if (!isApplicationSnippetType(snippetType)) {
            return;
        }
        // The type only names an application specific snippet,
        // and the snippet only becomes something to call on the client.
        List<String> declared = Stream.of(snippetType.getMethods())
                .filter(declaredMethod -> !Modifier.isStatic(
                        declaredMethod.getModifiers()))
                .map(Method::getName).sorted().toList();
        if (!declared.isEmpty()) {
            throw new IllegalArgumentException(definitionType.getName()
                    + " has " + method.getName() + " returning "
                    + snippetType.getName() + ", which declares "
                    + String.join(", ", declared) + "."
                    + " A snippet type that extends "
                    + JsSnippet.class.getSimpleName()
                    + " only names what a snippet is for, and the snippet"
                    + " only becomes something to call on the client,"
                    + " so the type can not declare instance methods");
        }
    }

    /**
     * Checks whether the method returns {@code void} or a type that
     * a {@link PendingJavaScriptResult} can be returned as.
     */
    private static boolean returnsInvocationResult(Method method) {
        Class<?> returnType = method.getReturnType();
        // Accepts void and any type a PendingJavaScriptResult can be assigned to, Object included.
        return returnType == void.class || returnType
                .isAssignableFrom(PendingJavaScriptResult.class);
    }

    private static Map<Method, JavaType> collectResultTypes(
            Class<?> definitionType) {
        // These are the types the results are decoded with. checkMethods builds its own factory
        // only to test whether a type resolves.
        TypeFactory typeFactory = JacksonUtils.getMapper().getTypeFactory();
        Map<Method, JavaType> types = new HashMap<>();

        for (Method method : definitionType.getMethods()) {
            if (method
                    .getReturnType() != JavaScriptResult.class) {
                continue;
            }
            // Methods without a resolvable result type are left out.
            JavaType type = typedResultType(method, definitionType, typeFactory);
            if (type != null) {
                types.put(method, type);
            }
        }
        // The copy can not be modified. A method that is missing from it gives null on lookup.
        return Map.copyOf(types);
    }

    private static JavaType typedResultType(Method method,
            Class<?> definitionType, TypeFactory types) {
        if (method
                .getGenericReturnType() instanceof ParameterizedType result) {
            // JavaScriptResult has one type parameter, so index 0 is its argument. A raw
            // JavaScriptResult is not a ParameterizedType and yields null.
            Type argument = result.getActualTypeArguments()[0];
            // A wildcard gives no type to convert the result to.
            return argument instanceof WildcardType ? null
                    : resolve(argument, definitionType, types);
        }
        return null;
    }

    /**
     * Resolves the converted type declared on a definition, binding the
     * variables it declares to the arguments the definition binds them to.
     */
    private static JavaType resolve(Type type, Class<?> definitionType,
            TypeFactory types) {
        return switch (type) {
        case Class<?> plain -> types.constructType(plain);
        case TypeVariable<?> variable -> {
            // Type variables of a class are bound by the definition type.
            if (variable.getGenericDeclaration() instanceof Class<?>) {
                // A null binding means the definition leaves the variable open, which makes the
                // type unresolvable.
                Type bound = ReflectTools.getTypeParameter(definitionType,
                        variable);
                yield bound == null ? null
                        : resolve(bound, definitionType, types);
            }
            // Type variables of a method can not be resolved.
            yield null;
        }
        case ParameterizedType parameterized -> {
            Type[] arguments = parameterized.getActualTypeArguments();
            JavaType[] resolved = new JavaType[arguments.length];
            for (int i = 0; i < arguments.length; i++) {
                // A wildcard argument is resolved to its upper bound.
                Type argument = arguments[i] instanceof WildcardType wildcard
                        ? wildcard.getUpperBounds()[0]
                        : arguments[i];
                resolved[i] = resolve(argument, definitionType, types);
                // One argument that can not be resolved makes the whole parameterized type
                // unresolvable.
                if (resolved[i] == null) {
                    yield null;
                }
            }
            yield types.constructParametricType(ReflectTools.erase(parameterized),
                    resolved);
        }
        case GenericArrayType array ->
        {
            JavaType component = resolve(array.getGenericComponentType(),
                    definitionType, types);
            yield component == null ? null : types.constructArrayType(component);
        }
        // Any other Type, such as a wildcard at the top level, has no concrete type to convert to.
        default -> null;
        };
    }

    /**
     * Checks whether a snippet can be created for the return type of the
     * method, as decided by {@link #snippetFactory}.
     */
    private static boolean returnsSnippet(Method method) {
        return snippetFactory(method.getReturnType()) != null;
    }

    /**
     * Returns the function that creates a snippet of the given return type
     * from a call, or {@code null} if no snippets can be created for the
     * return type.
     */
    private static BiFunction<JsCall, Type, JsSnippet> snippetFactory(
            Class<?> returnType) {
        if (returnType == DomEventFilter.class) {
            return (call, genericType) -> DomEventFilter
                    .ofDeclaredCall(call);
        }
        if (returnType == DomEventData.class) {
            return DomEventData::ofDeclaredCall;
        }
        // JsFunction or a snippet type it can be returned as,
        if (JsSnippet.class.isAssignableFrom(returnType)
                && returnType.isAssignableFrom(JsFunction.class)) {
            return (call, genericType) -> JsFunction.ofDeclaredCall(call);
        }
        // or an application specific type.
        if (isApplicationSnippetType(returnType)) {
            return (call, genericType) -> createDeclaredSnippet(returnType,
                    call);
        }
        return null;
    }

    /**
     * Checks whether {@code type} is an application specific snippet type,
     * an interface that extends {@link JsSnippet} other than
     * {@link JsSnippet} itself.
     */
    public static boolean isApplicationSnippetType(Class<?> type) {
        // JsSnippet itself is excluded, since it is handled as a JsFunction.
        return type.isInterface() && type != JsSnippet.class
                && JsSnippet.class.isAssignableFrom(type);
    }

    private static JsSnippet createDeclaredSnippet(Class<?> snippetType,
            JsCall call) {
        // The captures are encoded when the snippet is created, before the proxy wraps the call.
        call.encodeSnippetCaptures();
        return (JsSnippet) Proxy.newProxyInstance(snippetType.getClassLoader(),
                new Class<?>[] { snippetType },
                new DeclaredSnippetHandler(snippetType, call));
    }

    /**
     * Gets the invocation of the interface method that returned
     * the snippet, if the snippet is of an application specific
     * snippet type created by this class.
     *
     * @param snippet
     *            snippet to look up, not {@code null}
     * @return the invocation that prepared the snippet,
     *            {@code null} if it is not a declared snippet
     */
    public static @Nullable JsCall findDeclaredCall(JsSnippet snippet) {
        // getInvocationHandler throws for an object that is not a proxy, so the proxy class is
        // checked first.
        if (Proxy.isProxyClass(snippet.getClass()) && Proxy
                .getInvocationHandler(snippet) instanceof DeclaredSnippetHandler handler) {
            return handler.call();
        }
        return null;
    }

    /**
     * Answers a method of the Object class from a proxy's handler. A proxy
     * given to equals is compared through its own handler, so that a proxy
     * equals itself.
     */
    private static Object invokeObjectMethod(InvocationHandler handler,
            Method method, Object[] args) throws ReflectiveOperationException {
        if (args != null && args[0] != null
                && Proxy.isProxyClass(args[0].getClass())) {
            args = new Object[] { Proxy.getInvocationHandler(args[0]) };
        }
        return method.invoke(handler, args);
    }

    private record JsDefinitionHandler(
            SerializableFunction<JsCall, PendingJavaScriptResult> runner,
            Class<?> definitionType)
            implements InvocationHandler, Serializable {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
            // Methods of the Object class are answered by the handler,
            // since they are not part of the interface.
            if (method.getDeclaringClass() == Object.class) {
                // Object methods such as toString, equals and hashCode are answered by the record,
                // from its runner and definition type.
                return invokeObjectMethod(this, method, args);
            }
            // Proxy passes null rather than an empty array for a method without parameters.
            // Arrays.asList wraps the array without copying it.
            List<Object> arguments = args == null ? List.of() : Arrays.asList(args);
            var call = new JsCall(definitionType, method.getName(), arguments);
            checkImportsFound(call, method);
            PendingJavaScriptResult result = runner.apply(call);
            Class<?> returnType = method.getReturnType();
            if (returnType == JavaScriptResult.class) {
                // The lookup is never null here: checkMethods rejected every JavaScriptResult
                // method whose type argument could not be resolved.
                var valueType = JsDefinitionProxy.resultTypes
                        .get(definitionType)
                        .get(method);
                // A result declared as a JsonNode needs no conversion, so the pending result is
                // returned unwrapped.
                return valueType.hasRawClass(JsonNode.class) ? result
                        : new TypedJavaScriptResult<>(result, valueType);
            }
            // A void method must return null from the handler. Any other accepted return type gets
            // the pending result itself.
            return returnType == void.class ? null : result;
        }

        private void checkImportsFound(JsCall call, Method method) {
            // Interfaces without imports skip the lookup.
            if (!Boolean.TRUE.equals(JsDefinitionProxy.importingInterfaces
                    .get(method.getDeclaringClass()))) {
                return;
            }
            Map<String, String> unresolvedImports = BundleUtils
                    .getUnresolvedJsImports();
            // An empty map means every import was found, so no function id needs checking.
            if (unresolvedImports.isEmpty()) {
                return;
            }
            // Unresolved imports are keyed by the function id of the call, so only a method whose
            // JavaScript was left out fails.
            String module = unresolvedImports.get(call.getFunctionId());
            if (module != null) {
                throw new IllegalStateException("Cannot call "
                        + definitionType.getName() + "." + method.getName()
                        + ": the frontend build could not find the module '"
                        + module + "' that " + method.getDeclaringClass()
                                .getName() + " imports with @"
                        + JsDefinitionImport.class.getSimpleName() +
                        ", so the JavaScript of the method was left out of the bundle."
                        + " The build log tells why the module was not found.");
            }
        }
    }

    private record TypedJavaScriptResult<T>(
            PendingJavaScriptResult pending, JavaType valueType)
            implements JavaScriptResult<T> {
        @Override
        public boolean cancelExecution() {
            return pending.cancelExecution();
        }

        @Override
        public boolean isSentToBrowser() {
            return pending.isSentToBrowser();
        }

        @Override
        public void then(SerializableConsumer<T> resultHandler,
                SerializableConsumer<String> errorHandler) {
            // The result handler is required, while the error handler may be null and is passed on
            // as is.
            if (resultHandler == null) {
                throw new IllegalArgumentException(
                        "Result handler cannot be null");
            }
            TypedJavaScriptResultUtil.then(pending,
                    json -> JacksonCodec.decodeAs(json, valueType), resultHandler,
                    errorHandler);
        }

        @Override
        public CompletableFuture<T> toCompletableFuture() {
            return TypedJavaScriptResultUtil.toCompletableFuture(pending,
                    json -> JacksonCodec.decodeAs(json, valueType));
        }
    }

    private record DeclaredSnippetHandler(Class<?> snippetType, JsCall call)
            implements InvocationHandler, Serializable {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // checkSnippetType made sure the snippet type declares no instance methods, so only
            // equals, hashCode and toString reach this switch. The default answers toString, for
            // example "Marker[Charts.highlight]".
            return switch (method.getName()) {
            case "equals" ->
                // Snippets from the same invocation compare equal.
                args[0] != null && Proxy.isProxyClass(args[0].getClass())
                        && equals(Proxy.getInvocationHandler(args[0]));
            // This calls the hashCode overridden below, so equal snippets hash alike.
            case "hashCode" -> hashCode();
            default -> snippetType.getSimpleName() + "["
                    + call.definitionType().getSimpleName() + "."
                    + call.methodName() + "]";
            };
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            // Compares the invocation, with the arguments compared deeply.
            return obj instanceof DeclaredSnippetHandler(Class<?> otherType,
                    JsCall otherCall)
                    && snippetType == otherType
                    && call.definitionType() == otherCall.definitionType()
                    && call.methodName().equals(otherCall.methodName())
                    && Arrays.deepEquals(call.flattenArguments().toArray(),
                            otherCall.flattenArguments().toArray());
        }

        @Override
        public int hashCode() {
            // Built from the same fields as equals, and deepHashCode goes with deepEquals, so
            // equal handlers always share a hash.
            return Objects.hash(snippetType, call.definitionType(),
                    call.methodName(),
                    Arrays.deepHashCode(call.flattenArguments().toArray()));
        }
    }

    private record JsSnippetHandler(Class<?> definitionType)
            implements InvocationHandler, Serializable {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
            // Methods of the Object class are answered by the handler,
            // since they are not part of the interface.
            if (method.getDeclaringClass() == Object.class) {
                return invokeObjectMethod(this, method, args);
            }
            List<Object> arguments = args == null ? List.of() : Arrays.asList(args);
            // Never null: checkMethods accepted a snippet method only if snippetFactory gave a
            // factory for its return type.
            return snippetFactory(method.getReturnType()).apply(
                    new JsCall(definitionType, method.getName(), arguments),
                    method.getGenericReturnType());
        }
    }
}
