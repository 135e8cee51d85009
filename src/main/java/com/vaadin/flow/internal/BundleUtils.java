package com.vaadin.flow.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import tools.jackson.databind.JsonNode;

/**
 * Reads what the frontend build wrote about the JavaScript it bundled, from
 * the classpath resource {@value #BUNDLE_INFO}: the ids of the bundled
 * functions under {@code "functions"}, and the modules that could not be
 * found, by the id of the function that imports them, under
 * {@code "unresolvedImports"}. Without the resource, as when no frontend
 * build ran, nothing is missing or unresolved.
 */
public final class BundleUtils {

    private static final String BUNDLE_INFO = "META-INF/frontend/js-bundle.json";

    private static volatile JsonNode bundleInfo;

    private BundleUtils() {
    }

    /**
     * Checks that the functions of a definition are in the bundle.
     *
     * @param definitionType
     *            the definition, not {@code null}
     * @param functionIds
     *            gives the ids of the functions of the definition, asked
     *            only when the bundle is known
     * @throws IllegalStateException
     *             if a function is not in the bundle
     */
    public static void checkJsFunctionsBundled(Class<?> definitionType,
            Supplier<List<String>> functionIds) {
        JsonNode functions = readBundleInfo().get("functions");
        if (functions == null) {
            return;
        }
        List<String> bundled = functions.valueStream().map(JsonNode::asString)
                .toList();
        List<String> missing = functionIds.get().stream()
                .filter(id -> !bundled.contains(id)).toList();
        if (!missing.isEmpty()) {
            throw new IllegalStateException("The frontend bundle lacks "
                    + String.join(", ", missing) + " of "
                    + definitionType.getName()
                    + ". Run the frontend build again");
        }
    }

    /**
     * Gets the modules the frontend build could not find, by the id of the
     * function that imports them.
     *
     * @return the unresolved modules, empty if all were found
     */
    public static Map<String, String> getUnresolvedJsImports() {
        Map<String, String> unresolved = new LinkedHashMap<>();
        JsonNode imports = readBundleInfo().get("unresolvedImports");
        if (imports != null) {
            imports.propertyStream().forEach(entry -> unresolved
                    .put(entry.getKey(), entry.getValue().asString()));
        }
        return unresolved;
    }

    private static JsonNode readBundleInfo() {
        if (bundleInfo == null) {
            try (InputStream stream = BundleUtils.class.getClassLoader()
                    .getResourceAsStream(BUNDLE_INFO)) {
                bundleInfo = stream == null ? JacksonUtils.createObjectNode()
                        : JacksonUtils.getMapper().readTree(stream);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return bundleInfo;
    }
}
