package com.vaadin.flow.internal;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Reflection helpers.
 */
public final class ReflectTools {

    private ReflectTools() {
    }

    /**
     * Gets the public methods of the type and its supertypes, leaving out
     * the ones that a more specific type overrides.
     *
     * @param type
     *            the type, not {@code null}
     * @return the methods
     */
    public static List<Method> getCurrentPublicMethods(Class<?> type) {
        // getMethods already drops the methods of supertypes that another
        // interface overrides; bridges are compiler copies.
        return Stream.of(type.getMethods()).filter(method -> !method.isBridge())
                .toList();
    }

    /**
     * Gets the type that the given type binds a type variable of one of its
     * supertypes to.
     *
     * @param type
     *            the type that extends the declarer of the variable
     * @param variable
     *            the type variable, declared by a class or interface
     * @return the bound type, which may be another type variable, or
     *         {@code null} if the type does not bind the variable
     */
    public static Type getTypeParameter(Type type, TypeVariable<?> variable) {
        Class<?> raw = erase(type);
        if (raw == variable.getGenericDeclaration()) {
            return type instanceof ParameterizedType parameterized
                    ? parameterized.getActualTypeArguments()[Arrays
                            .asList(raw.getTypeParameters()).indexOf(variable)]
                    : null;
        }
        Stream<Type> supertypes = Stream.concat(
                Stream.of(raw.getGenericInterfaces()),
                Stream.ofNullable(raw.getGenericSuperclass()));
        for (Type supertype : supertypes.toList()) {
            Type bound = getTypeParameter(supertype, variable);
            // A variable of this type is bound in turn by the given type.
            if (bound instanceof TypeVariable<?> own
                    && own.getGenericDeclaration() == raw) {
                return getTypeParameter(type, own);
            }
            if (bound != null) {
                return bound;
            }
        }
        return null;
    }

    /**
     * Gets the class a type erases to.
     *
     * @param type
     *            the type, not {@code null}
     * @return the class
     */
    public static Class<?> erase(Type type) {
        return switch (type) {
        case Class<?> plain -> plain;
        case ParameterizedType parameterized -> erase(parameterized.getRawType());
        case GenericArrayType array -> erase(array.getGenericComponentType())
                .arrayType();
        case TypeVariable<?> variable -> erase(variable.getBounds()[0]);
        case WildcardType wildcard -> erase(wildcard.getUpperBounds()[0]);
        default -> throw new IllegalArgumentException("Unknown type " + type);
        };
    }
}
