package com.vaadin.flow.js;

import com.vaadin.flow.internal.JacksonUtils;
import com.vaadin.flow.internal.JsStringFallbacks;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import tools.jackson.databind.node.ArrayNode;

/**
 * A call of a method of a {@link JsDefinition}, with the arguments it was
 * called with.
 *
 * @param definitionType
 *            the definition the method belongs to
 * @param methodName
 *            the name of the called method
 * @param arguments
 *            the arguments, as given
 */
public record JsCall(Class<?> definitionType, String methodName,
        List<Object> arguments) implements Serializable {

    private static final Pattern IDENTIFIER = Pattern.compile(
            "[\\p{L}\\p{Nl}$_][\\p{L}\\p{Nl}\\p{Mn}\\p{Mc}\\p{Nd}\\p{Pc}$_]*");

    /**
     * The names of the arguments, $0, $1, ...
     */
    private static final Pattern ARGUMENT_NAME = Pattern.compile("\\$\\d+");

    private static final Set<String> RESERVED_WORDS = Set.of("arguments",
            "await", "break", "case", "catch", "class", "const", "continue",
            "debugger", "default", "delete", "do", "else", "enum", "eval",
            "export", "extends", "false", "finally", "for", "function", "if",
            "implements", "import", "in", "instanceof", "interface", "let",
            "new", "null", "package", "private", "protected", "public",
            "return", "static", "super", "switch", "this", "throw", "true",
            "try", "typeof", "var", "void", "while", "with", "yield");

    /**
     * Gets the JavaScript the called method declares.
     *
     * @return the JavaScript, with the arguments as {@code $0}, {@code $1},
     *         ...
     */
    public String getExpression() {
        return declaredExpression(method());
    }

    /**
     * Gets the id of the function the frontend build bundles for the called
     * method.
     *
     * @return the function id
     */
    public String getFunctionId() {
        return JsStringFallbacks.functionId(definitionType, method());
    }

    /**
     * Gets the arguments with the elements of a varargs array in place of
     * the array.
     *
     * @return the flattened arguments
     */
    public List<Object> flattenArguments() {
        if (!method().isVarArgs()) {
            return arguments;
        }
        List<Object> flattened = new ArrayList<>(
                arguments.subList(0, arguments.size() - 1));
        Object varargs = arguments.get(arguments.size() - 1);
        for (int i = 0; i < Array.getLength(varargs); i++) {
            flattened.add(Array.get(varargs, i));
        }
        return flattened;
    }

    /**
     * Encodes the flattened arguments to JSON, as the captures of a snippet
     * are sent to the browser.
     *
     * @return the encoded captures
     */
    public ArrayNode encodeSnippetCaptures() {
        ArrayNode captures = JacksonUtils.createArrayNode();
        flattenArguments().forEach(
                capture -> captures.add(JacksonUtils.createNode(capture)));
        return captures;
    }

    private Method method() {
        return Stream.of(definitionType.getMethods())
                .filter(method -> method.getName().equals(methodName)
                        && !method.isDefault()
                        && !Modifier.isStatic(method.getModifiers()))
                .findFirst().orElseThrow();
    }

    /**
     * Gets the JavaScript a method declares: its {@link JsExpression}, or,
     * for a method of an interface that extends {@link JsInvokers}, a call
     * of the method of the element that has the name of the method or the
     * names of its {@link JsCalledWith}.
     *
     * @param method
     *            the method, not {@code null}
     * @return the JavaScript, or {@code null} if the method declares none
     */
    public static String declaredExpression(Method method) {
        JsExpression expression = method.getAnnotation(JsExpression.class);
        if (expression != null) {
            return expression.value();
        }
        if (!JsInvokers.class.isAssignableFrom(method.getDeclaringClass())) {
            return null;
        }
        JsCalledWith calledWith = method.getAnnotation(JsCalledWith.class);
        String[] names = calledWith == null ? new String[] { method.getName() }
                : calledWith.value();
        return "this." + String.join(".", names) + "("
                + IntStream.range(0, method.getParameterCount())
                        .mapToObj(index -> "$" + index)
                        .collect(Collectors.joining(", "))
                + ")";
    }

    /**
     * Gets the names of the parameters that the function a method returns
     * is called with, from the {@link JsFunctionParameterNames} of the
     * method or of the snippet type it returns.
     *
     * @param method
     *            the method, not {@code null}
     * @return the names, empty if none are declared
     * @throws IllegalArgumentException
     *             if a name is not a valid parameter name
     */
    public static List<String> getFunctionParameterNames(Method method) {
        JsFunctionParameterNames names = method
                .getAnnotation(JsFunctionParameterNames.class);
        if (names == null) {
            names = method.getReturnType()
                    .getAnnotation(JsFunctionParameterNames.class);
        }
        if (names == null) {
            return List.of();
        }
        for (String name : names.value()) {
            if (!isParameterName(name)) {
                throw new IllegalArgumentException(method.getDeclaringClass()
                        .getName() + "." + method.getName() + " declares '"
                        + name + "' in @"
                        + JsFunctionParameterNames.class.getSimpleName()
                        + ", which is not a JavaScript identifier, or is a"
                        + " reserved word or an argument name $0, $1, ...");
            }
        }
        return List.of(names.value());
    }

    /**
     * Checks whether a name can be given to a parameter of a function: a
     * JavaScript identifier that is not a reserved word nor one of the
     * names {@code $0}, {@code $1}, ... that the arguments have.
     *
     * @param name
     *            the name, not {@code null}
     * @return {@code true} if the name can be used
     */
    public static boolean isParameterName(String name) {
        return IDENTIFIER.matcher(name).matches()
                && !ARGUMENT_NAME.matcher(name).matches()
                && !RESERVED_WORDS.contains(name);
    }
}
