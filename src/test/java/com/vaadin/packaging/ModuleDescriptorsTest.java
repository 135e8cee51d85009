/*
 * Walks the directory tree above the working directory for module descriptors at
 * src/main/java/module-info.java. For each one it checks three things: every package holding Java
 * sources is exported, every provider listed under META-INF/services is declared with provides,
 * and every type passed to ServiceLoader.load is declared with uses. Descriptors and sources are
 * read with regular expressions, and packages come from the directory layout. check collects all
 * mismatches as messages so one run reports every problem. The other tests pin the scanning
 * helpers against this module's own sources and against inline samples.
 */
package com.vaadin.packaging;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class ModuleDescriptorsTest {

    /**
     * Captures the package after exports at the start of any line (MULTILINE), so a qualified
     * "exports a to b" still yields a.
     */
    private static final Pattern EXPORTS = Pattern
            .compile("^\\s*exports\\s+([\\w.]+)", Pattern.MULTILINE);

    /**
     * Group 2 is everything between with and the semicolon, and [^;] also crosses newlines, so a
     * provider list spread over several lines is captured whole and split on commas later.
     */
    private static final Pattern PROVIDES = Pattern
            .compile("provides\\s+([\\w.]+)\\s+with([^;]+);");

    private static final Pattern USES = Pattern
            .compile("^\\s*uses\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);

    /**
     * Whitespace is allowed around the dot and the parenthesis so calls broken across lines still
     * match; the class literal is captured as written, which may be simple, nested or fully
     * qualified.
     */
    private static final Pattern SERVICE_LOADER_LOAD = Pattern
            .compile("ServiceLoader\\s*\\.\\s*load\\(\\s*([\\w.]+)\\.class");

    private static final Pattern PACKAGE = Pattern
            .compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);

    /**
     * Build output, installed node packages and the flow-tests tree are not walked, which keeps
     * test applications out of the check.
     */
    private static final Set<String> SKIPPED_DIRECTORIES = Set.of("target",
            "node_modules", "flow-tests");

    /**
     * DOTALL lets block comments span lines, and the reluctant .*? ends each one at its first
     * closing marker.
     */
    private static final Pattern COMMENT = Pattern.compile(
            "//[^\\n]*|/\\*.*?\\*/", Pattern.DOTALL);

    @Test
    void moduleDescriptors_exportAllPackagesProvideAllServicesAndUseLoadedServices()
            throws IOException {
        List<Path> descriptors = findDescriptors();

        Set<String> names = descriptors.stream()
                .map(ModuleDescriptorsTest::moduleName)
                .collect(Collectors.toCollection(TreeSet::new));

        // Without this guard a walk that found nothing would leave the error list empty and the
        // test would pass.
        Assertions.assertTrue(names.containsAll(Set.of("flow-data",
                "flow-dnd", "flow-html-components", "flow-lit-template",
                "flow-push", "flow-react", "flow-server")),
                "Module descriptors not found: " + names);
        Assertions.assertFalse(names.contains("test-jpms"),
                "Test applications are not checked");

        List<String> errors = new ArrayList<>();
        for (Path descriptor : descriptors) {
            // The parent of the descriptor is the source root, used both for package names and for
            // ServiceLoader scanning.
            Path sources = descriptor.getParent();
            errors.addAll(check(moduleName(descriptor),
                    Files.readString(descriptor), packages(sources),
                    services(moduleOf(descriptor)), loadedServices(sources)));
        }
        Assertions.assertTrue(errors.isEmpty(),
                String.join("\n", errors));
    }

    /**
     * Path.of(".") assumes the tests run from this module's root, so both scans look at this
     * module's own sources and service files.
     */
    @Test
    void flowServer_servicesAndLoadedServicesFound() throws IOException {
        // Checks that the scan finds known loaded services and providers in
        // this module.
        Path module = Path.of(".");

        Set<String> loaded = loadedServices(module.resolve("src/main/java"));
        Assertions.assertTrue(loaded.containsAll(Set.of(
                "com.vaadin.experimental.FeatureFlagProvider",
                "com.vaadin.flow.di.Instantiator",
                "com.vaadin.flow.server.VaadinServiceInitListener",
                "com.vaadin.flow.server.communication.PushConnectionFactory",
                "com.vaadin.flow.server.startup.NavigationTargetFilter")),
                loaded::toString);

        Map<String, Set<String>> services = services(module);
        Assertions.assertTrue(services.keySet().containsAll(
                Set.of("com.vaadin.experimental.FeatureFlagProvider",
                        "jakarta.servlet.ServletContainerInitializer")),
                services.keySet()::toString);
        Assertions.assertTrue(services
                .get("com.vaadin.experimental.FeatureFlagProvider").contains(
                        "com.vaadin.experimental.CoreFeatureFlagProvider"));
    }

    @Test
    void check_reportsMissingExportProviderAndUses() {
        // The comments inside the provides clause check that comment stripping and trimming still
        // yield exactly a.First and a.Second.
        String descriptor = """
                module a {
                    exports a.one;
                    provides a.Service with a.First, // a comment
                            /* another */ a.Second;
                    uses a.Used;
                }
                """;
        Assertions.assertEquals(List.of(),
                check("a", descriptor, Set.of("a.one"),
                        Map.of("a.Service", Set.of("a.First", "a.Second")),
                        Set.of("a.Used")));

        // A TreeMap fixes the order in which services are visited, so the expected messages come
        // in a fixed order: exports, then providers, then uses.
        Assertions.assertEquals(List.of("a: package a.two is not exported",
                "a: provider a.Other of a.OtherService is not provided",
                "a: provider a.Third of a.Service is not provided",
                "a: service a.Loaded is loaded but not declared with uses"),
                check("a", descriptor, Set.of("a.one", "a.two"),
                        new TreeMap<>(Map.of("a.Service",
                                Set.of("a.First", "a.Second", "a.Third"),
                                "a.OtherService", Set.of("a.Other"))),
                        Set.of("a.Used", "a.Loaded")));
    }

    @Test
    void loadedServiceTypes_qualifiedThroughImportsOrPackage() {
        // Local has no import, so it must be qualified with the declared package a.b; the load
        // call split over lines exercises the whitespace in the pattern.
        String source = """
                package a.b;

                import c.d.Imported;

                class Loader {
                    void load() {
                        ServiceLoader.load(Imported.class);
                        ServiceLoader
                                .load(
                                        Local.class, null);
                        ServiceLoader.load(Imported.Nested.class);
                        ServiceLoader.load(e.f.Qualified.class);
                    }
                }
                """;
        Assertions.assertEquals(
                Set.of("c.d.Imported", "a.b.Local", "c.d.Imported.Nested",
                        "e.f.Qualified"),
                loadedServices(source));
    }

    /**
     * Each check is a set difference of expected minus declared, so extra exports, provides or
     * uses in the descriptor are never reported.
     */
    private static List<String> check(String name, String descriptor,
            Set<String> packages, Map<String, Set<String>> services,
            Set<String> loadedServices) {
        // Comments are replaced by a space rather than removed so the tokens around them stay
        // apart; a commented-out exports line is then not counted.
        String content = COMMENT.matcher(descriptor).replaceAll(" ");
        List<String> errors = new ArrayList<>();
        // Copying into a TreeSet leaves the caller's set untouched and sorts the messages.
        Set<String> missingExports = new TreeSet<>(packages);
        missingExports.removeAll(matches(EXPORTS, content));
        missingExports.forEach(pkg -> errors
                .add(name + ": package " + pkg + " is not exported"));

        Map<String, Set<String>> provided = provides(content);
        services.forEach((service, providers) -> {
            Set<String> missing = new TreeSet<>(providers);
            // A service with no provides clause at all gets every one of its providers reported.
            missing.removeAll(provided.getOrDefault(service, Set.of()));
            missing.forEach(provider -> errors.add(name + ": provider "
                    + provider + " of " + service + " is not provided"));
        });

        Set<String> missingUses = new TreeSet<>(loadedServices);
        missingUses.removeAll(matches(USES, content));
        missingUses.forEach(service -> errors.add(name + ": service " + service
                + " is loaded but not declared with uses"));
        return errors;
    }

    /**
     * The descriptor sits at module/src/main/java/module-info.java, so four getParent calls reach
     * the module directory.
     */
    private static Path moduleOf(Path descriptor) {
        return descriptor.getParent().getParent().getParent().getParent();
    }

    private static String moduleName(Path descriptor) {
        // Normalizing the absolute path turns a relative path such as ".." into the real directory
        // name.
        return moduleOf(descriptor).toAbsolutePath().normalize().getFileName()
                .toString();
    }

    private static List<Path> findDescriptors() throws IOException {
        List<Path> descriptors = new ArrayList<>();
        // The walk starts at the parent of the working directory so sibling modules are found.
        Files.walkFileTree(Path.of(".."), new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir,
                    BasicFileAttributes attrs) {
                Path fileName = dir.getFileName();
                // The file system root has no file name.
                if (fileName == null) {
                    return FileVisitResult.CONTINUE;
                }
                String name = fileName.toString();
                // Only main/java is looked at under a src directory, and the rest of it is
                // skipped, so test sources and nested src folders are never searched.
                if (name.equals("src")) {
                    Path descriptor = dir.resolve("main/java/module-info.java");
                    if (Files.exists(descriptor)) {
                        descriptors.add(descriptor);
                    }
                    return FileVisitResult.SKIP_SUBTREE;
                }
                // && binds tighter than ||, so hidden directories are skipped except the ".." walk
                // start itself.
                if (name.startsWith(".") && !name.equals("..")
                        || SKIPPED_DIRECTORIES.contains(name)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                return FileVisitResult.CONTINUE;
            }
        });
        // Sorting by natural order makes the error list order stable between runs.
        descriptors.sort(null);
        return descriptors;
    }

    private static Set<String> packages(Path sources) throws IOException {
        try (Stream<Path> files = javaFiles(sources)) {
            // The package is derived from the directory, not from the package declaration:
            // sources/com/vaadin/flow/Foo.java gives com/vaadin/flow, then com.vaadin.flow.
            return files
                    .map(file -> sources.relativize(file.getParent()).toString()
                            .replace(file.getFileSystem().getSeparator(), "."))
                    .collect(Collectors.toCollection(TreeSet::new));
        }
    }

    private static Map<String, Set<String>> services(Path module)
            throws IOException {
        Path services = module.resolve("src/main/resources/META-INF/services");
        Map<String, Set<String>> result = new TreeMap<>();
        // A module with no services directory yields an empty map, so no provider checks run for
        // it.
        if (!Files.isDirectory(services)) {
            return result;
        }
        try (Stream<Path> files = Files.list(services)) {
            for (Path file : files.toList()) {
                // Text after # is dropped and blank lines are skipped; the file name itself is the
                // service type.
                Set<String> providers = Files.readAllLines(file).stream()
                        .map(line -> line.replaceFirst("#.*", "").trim())
                        .filter(line -> !line.isEmpty())
                        .collect(Collectors.toCollection(TreeSet::new));
                result.put(file.getFileName().toString(), providers);
            }
        }
        return result;
    }

    private static Map<String, Set<String>> provides(String content) {
        Map<String, Set<String>> result = new TreeMap<>();
        Matcher matcher = PROVIDES.matcher(content);
        while (matcher.find()) {
            // computeIfAbsent merges repeated provides clauses for the same service into one set.
            result.computeIfAbsent(matcher.group(1), key -> new TreeSet<>())
                    .addAll(Arrays.stream(matcher.group(2).split(","))
                            .map(String::trim).toList());
        }
        return result;
    }

    private static Set<String> loadedServices(Path sources) throws IOException {
        Set<String> result = new TreeSet<>();
        // The walk stream holds open directory handles, so it is closed by try-with-resources.
        try (Stream<Path> files = javaFiles(sources)) {
            for (Path file : files.toList()) {
                result.addAll(loadedServices(Files.readString(file)));
            }
        }
        return result;
    }

    private static Set<String> loadedServices(String source) {
        Set<String> result = new TreeSet<>();
        // Each type is qualified against the same file's imports and package.
        for (String type : matches(SERVICE_LOADER_LOAD, source)) {
            result.add(qualify(type, source));
        }
        return result;
    }

    private static String qualify(String type, String source) {
        // Nested outer class imports as well (c.d.Outer.Nested)
        if (Character.isLowerCase(type.charAt(0))) {
            // Already fully qualified (e.f.Qualified)
            return type;
        }
        // For Imported.Nested, outer becomes Imported and nested becomes .Nested; the import
        // ending in .Imported gives c.d.Imported, and appending yields c.d.Imported.Nested.
        int dot = type.indexOf('.');
        String outer = dot < 0 ? type : type.substring(0, dot);
        String nested = dot < 0 ? "" : type.substring(dot);
        Matcher imported = Pattern
                .compile("^\\s*import\\s+([\\w.]+\\." + outer + ")\\s*;",
                        Pattern.MULTILINE)
                .matcher(source);
        // The first matching import wins.
        if (imported.find()) {
            return imported.group(1) + nested;
        }
        Matcher pkg = PACKAGE.matcher(source);
        // With no import the type is taken to be in the file's own package, and with no package
        // declaration it is returned as written.
        return pkg.find() ? pkg.group(1) + "." + type : type;
    }

    private static Stream<Path> javaFiles(Path sources) throws IOException {
        // Path.endsWith compares whole name elements, so only a file named exactly
        // module-info.java is excluded; callers must close the returned stream.
        return Files.walk(sources).filter(file -> file.toString()
                .endsWith(".java") && !file.endsWith("module-info.java"));
    }

    /**
     * Returns group 1 of every match, deduplicated and sorted.
     */
    private static Set<String> matches(Pattern pattern, String content) {
        Set<String> result = new TreeSet<>();
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            result.add(matcher.group(1));
        }
        return result;
    }
}
