package com.vaadin.flow.js.internal;

import com.vaadin.flow.js.JsDefinitionImport;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Collects the {@link JsDefinitionImport}s of a definition and the names
 * they bind.
 */
public final class JsDefinitionImports {

    /**
     * A name that an import binds.
     *
     * @param name
     *            the name
     */
    public record Binding(String name) {
    }

    private JsDefinitionImports() {
    }

    /**
     * Collects the imports of the type and the types it extends.
     *
     * @param type
     *            the type, not {@code null}
     * @return the imports, those of the type first
     */
    public static List<JsDefinitionImport> collect(Class<?> type) {
        Set<Class<?>> types = new LinkedHashSet<>();
        addWithSupertypes(type, types);
        return types.stream().flatMap(declarer -> Stream.of(declarer
                .getDeclaredAnnotationsByType(JsDefinitionImport.class)))
                .toList();
    }

    private static void addWithSupertypes(Class<?> type, Set<Class<?>> types) {
        if (types.add(type)) {
            for (Class<?> supertype : type.getInterfaces()) {
                addWithSupertypes(supertype, types);
            }
        }
    }

    /**
     * Collects the names an import binds: its default export, its namespace
     * and its exports.
     *
     * @param declared
     *            the import, not {@code null}
     * @return the bindings
     */
    public static List<Binding> collectBindings(JsDefinitionImport declared) {
        return Stream.concat(Stream
                .of(declared.defaultExport(), declared.namespace())
                .filter(name -> !name.isEmpty()),
                Stream.of(declared.exports())).map(Binding::new).toList();
    }
}
