package com.vaadin.flow.server;

import com.vaadin.flow.internal.ToStringBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Represents a Content Security Policy as a map from directives to lists of
 * allowed sources.
 * <p>
 * A usage example for configuring the CSP:
 *
 * <pre>
 * var csp = new ContentSecurityPolicy()
 *         .setDirective("default-src", "'none'")
 *         .addSources("script-src", "https://cdn.example.com/",
 *                 "https://cdn.example.net/")
 *         .addSources("script-src", "'nonce-abc'");
 * csp.addSources("script-src", "https://code.example.com/");
 * csp.setDirective("connect-src", "https://api.example.com/");
 * </pre>
 *
 * With the above configuration, the <code>Content-Security-Policy</code> header
 * would be sent with the following value:
 *
 * <pre>
 * default-src 'none'; 
 * script-src https://cdn.example.com/ https://cdn.example.net/ 'nonce-abc' https://code.example.com/;
 * connect-src https://api.example.com/
 * </pre>
 */
public class ContentSecurityPolicy implements Serializable {
    /**
     * Matched after lowercasing, so "Script-Src" is stored as "script-src". Anything outside
     * lowercase letters, digits and '-' is rejected.
     */
    private static final Pattern DIRECTIVE_NAME = Pattern.compile("[a-z0-9-]+");
    /**
     * These characters separate sources (whitespace), directives (';') and policies (',') in the
     * header. Allowing them inside a source would change the structure of the header value.
     */
    private static final Pattern INVALID_SOURCE = Pattern
            .compile("[\\s;,]");

    /**
     * Insertion order drives the header order. Replacing an existing directive with put keeps its
     * original position.
     */
    private final Map<String, List<String>> directives = new LinkedHashMap<>();

    /**
     * Sets the allowed sources for the given directive, replacing any
     * previously set values.
     *
     * @param directive
     *            the CSP directive name, not <code>null</code>
     * @param values
     *            the allowed source values, not <code>null</code>, each source
     *            should not be <code>null</code>, empty, or contain whitespace,
     *            <code>;</code> or <code>,</code>.
     * @return this instance for chaining
     */
    public ContentSecurityPolicy setDirective(String directive,
            String... values) {
        var directiveName = normalizeDirective(directive);
        // All sources are validated before anything is changed, so a rejected call leaves the
        // policy as it was.
        validateSources(directiveName, values);
        List<String> updated = new ArrayList<>();
        appendSources(updated, values);
        directives.put(directiveName, updated);
        return this;
    }

    /**
     * Adds sources to the given directive while preserving previously set
     * values.
     *
     * @param directive
     *            the CSP directive name, not <code>null</code>
     * @param values
     *            the allowed source values to add, not <code>null</code>, each
     *            source should not be <code>null</code>, empty, or contain
     *            whitespace, <code>;</code> or <code>,</code>.
     * @return this instance for chaining
     */
    public ContentSecurityPolicy addSources(String directive, String... values) {
        var directiveName = normalizeDirective(directive);
        validateSources(directiveName, values);
        // An absent directive is created, so addSources also works as a first set.
        var sources = directives.computeIfAbsent(directiveName,
                unused -> new ArrayList<>());
        appendSources(sources, values);
        return this;
    }

    /**
     * Removes the directive with the given name.
     *
     * @param directive
     *            the CSP directive name, not <code>null</code>
     * @return this instance for chaining
     */
    public ContentSecurityPolicy removeDirective(String directive) {
        directives.remove(normalizeDirective(directive));
        return this;
    }

    /**
     * Gets an unmodifiable view of allowed sources for the given directive.
     *
     * @param directive
     *            the CSP directive name, not <code>null</code>
     * @return an unmodifiable list of sources in which each source never
     *         contains whitespace, <code>;</code> or <code>,</code>. An empty
     *         list is returned if the directive is not present.
     */
    public List<String> getSources(String directive) {
        var values = directives.get(normalizeDirective(directive));
        // The returned list is a read-only view over the live list, so it reflects later changes
        // to the directive.
        return values == null ? List.of()
                : Collections.unmodifiableList(values);
    }

    /**
     * Returns the directives in insertion order. An empty string is returned if
     * no directives exist.
     *
     * @return the CSP header value
     */
    public String toHeaderValue() {
        return directives.entrySet().stream().map(entry -> {
            // A directive without sources, such as setDirective("upgrade-insecure-requests"), is
            // emitted as its bare name.
            if (entry.getValue().isEmpty()) {
                return entry.getKey();
            }
            return entry.getKey() + " "
                    + String.join(" ", entry.getValue());
        }).collect(Collectors.joining("; "));
    }

    @Override
    public String toString() {
        return ToStringBuilder.of(this).addValue(toHeaderValue()).toString();
    }

    private static String normalizeDirective(String name) {
        Objects.requireNonNull(name, "Directive must not be null");
        // A fixed locale keeps case folding independent of the default locale; for example, in
        // Turkish "I" does not lowercase to "i".
        var normalized = name.toLowerCase(Locale.ENGLISH);
        if (!DIRECTIVE_NAME.matcher(normalized).matches()) {
            throw new IllegalArgumentException(
                    "Invalid Content Security Policy directive name '" + name
                            + "'");
        }
        return normalized;
    }

    private static void validateSources(String directive, String[] values) {
        Objects.requireNonNull(values, () -> "Sources of directive '"
                + directive + "' must not be null");
        for (int i = 0; i < values.length; i++) {
            var source = values[i];
            if (source == null) {
                // A null source raises NullPointerException, while empty or malformed sources
                // raise IllegalArgumentException.
                throw new NullPointerException(
                        describeInvalidSource(directive, values, i, "is null"));
            }

            var problem = source.isEmpty() ? "is empty"
                    : (INVALID_SOURCE.matcher(source).find()
                            ? "contains whitespace, ';' or ','"
                            : null);
            if (problem != null) {
                throw new IllegalArgumentException(
                        describeInvalidSource(directive, values, i, problem));
            }
        }
    }

    private static String describeInvalidSource(String directive,
            String[] values, int index, String problem) {
        return String.format(
                "Source at index %d of Content Security Policy directive '%s' %s: %s",
                index, directive, problem, Arrays.toString(values));
    }

    private static void appendSources(List<String> sources, String[] values) {
        for (String value : values) {
            // Duplicates are dropped by exact, case-sensitive comparison, keeping the first
            // occurrence's position.
            if (!sources.contains(value)) {
                sources.add(value);
            }
        }
    }
}
