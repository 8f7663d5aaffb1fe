/*
 * Tests a refactoring service against a fresh copy of the example project in a temporary
 * directory. Each test can first write or compile extra files, then calls index(), which builds
 * the service over an in-memory usage index and indexes the whole copy. The test then checks what
 * find reports for Groovy classes, Gloop services, models and templates, and Flux services, or
 * checks the files that replace and delete leave on disk. The helpers at the end reduce sets of
 * usage roots to relative file names, line numbers or location strings so that assertions can
 * compare plain values.
 */
package io.toro.martini.ide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jayway.jsonpath.JsonPath;

import io.toro.martini.GroovyCompilerEngine;
import io.toro.martini.ide.example.MemoryUsageIndexRepository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs, run on a copy of the example project through the service that {@link CodeRefactoringServiceFactory}
 * creates.
 */
class RefactoringServiceTest {

    /**
     * Reused as the needle and as the target of the move and delete tests; QUX places the class in
     * a different package.
     */
    private static final GroovyClassToken BAR = GroovyClassToken.of("com.foo.Bar");
    private static final GroovyClassToken QUX = GroovyClassToken.of("com.baz.Qux");

    /**
     * The temporary directory resolved to its real path. root() and files() compare and relativize
     * usage locations against strings built from it.
     */
    private Path base;
    /**
     * Stays null until index() runs, so a test must write its extra files before calling index()
     * if they are to be seen by the first scan.
     */
    private RefactoringService service;

    @BeforeEach
    void setUp(@TempDir Path directory) throws IOException {
        // toRealPath runs before the copy so that every later resolve uses the same canonical
        // prefix.
        base = directory.toRealPath();
        FileUtils.copyDirectory(new java.io.File("example/project"), base.toFile());
    }

    /**
     * Builds a new factory and service on each call, so any index from an earlier call is thrown
     * away.
     */
    private void index() throws IOException {
        // The reverse of this package-aware converter is what the usage repository gets. It wraps
        // the memory-backed store used for the test.
        PackageAwareNamespaceConverter namespace = new PackageAwareNamespaceConverter(new NamespaceConverter(base));
        CodeRefactoringServiceFactory factory = new CodeRefactoringServiceFactory(base,
                new NamespaceUsageIndexRepository(new MemoryUsageIndexRepository(), namespace.reverse()));
        // The compiler engine is set before create(), so the created service can compile the
        // Groovy sources it indexes.
        factory.setCompilerEngine(new GroovyCompilerEngine(base));
        service = factory.create();
        // Indexes every file under base; later calls with a single path only update that file.
        service.index(base);
    }

    @Test
    void indexesADirectoryAndFindsEachKindOfNeedle() throws IOException {
        index();

        Set<Usage> bar = service.find(BAR);
        // Bar.groovy appears among its own usages, because its declarations are recorded as well.
        assertEquals(files("com/bar/User.groovy", "com/acme/greet.gloop", "com/acme/Person.model",
                "com/acme/flow.flux", "com/foo/Bar.groovy"), files(bar));
        // User.groovy holds five usages; the assertion also fixes their order.
        assertEquals(Arrays.asList(3, 10, 11, 14, 15), lines(root(bar, "com/bar/User.groovy")));
        assertEquals(Arrays.asList("import com.foo.Bar", "    Bar field"),
                locations(root(bar, "com/bar/User.groovy")).subList(0, 2));
        // Declaration lines in the class's own file come back with a leading asterisk.
        assertEquals(Arrays.asList("*class Bar {", "*    Bar() {"), locations(root(bar, "com/foo/Bar.groovy")));
        // Usages in JSON-based files are located by JSONPath expressions rather than by source
        // lines.
        assertEquals(Arrays.asList("$.steps[0].className", "$.steps[3].lines[0].expression"),
                locations(root(bar, "com/acme/greet.gloop")));
        // Searching by the file's path gives the same set as searching by the class token.
        assertEquals(bar, service.find(PathToken.of(base.resolve("com/foo/Bar.groovy"))));

        assertEquals(files("com/acme/shop.api", "com/acme/flow.flux", "com/acme/page.gtpl", "com/bar/User.groovy"),
                files(service.find(GloopServiceToken.of("com.acme.greet"))));
        assertEquals(Arrays.asList(20, 21),
                lines(root(service.find(GloopServiceToken.of("com.acme.greet")), "com/bar/User.groovy")));
        Set<Usage> person = service.find(GloopModelToken.of("com.acme.Person"));
        assertEquals(files("com/acme/greet.gloop", "com/acme/Person.model", "com/acme/Customer.model",
                "com/bar/User.groovy"), files(person));
        assertEquals(Arrays.asList(18, 19, 22), lines(root(person, "com/bar/User.groovy")));
        assertEquals(files("com/acme/greet.gloop"), files(service.find(GloopTemplateToken.of("com.acme.page"))));
        assertEquals(files("com/acme/greet.gloop", "com/bar/User.groovy"),
                files(service.find(FluxServiceToken.of("com.acme.flow"))));
        // A service that nothing references gives an empty set, not null.
        assertTrue(service.find(GloopServiceToken.of("com.acme.unused")).isEmpty());
    }

    @Test
    void skipsAGroovyFileThatDoesNotCompileAndIndexesTheRest() throws IOException {
        // The assignment has no right-hand side, so this file does not compile. Builder refers to
        // the stub model builder.
        write("com/bar/Broken.groovy", "package com.bar\n\nimport com.foo.Bar\n\nclass Broken {\n    Bar bar = \n}\n");
        write("com/bar/Builder.groovy", "package com.bar\n\nimport io.toro.gloop.object.builder.GloopModelBuilder\n\n"
                + "class Builder {\n    def build() {\n        def reference = GloopModelBuilder\n    }\n}\n");
        index();

        Set<String> using = files("com/bar/User.groovy", "com/acme/greet.gloop", "com/acme/Person.model",
                "com/acme/flow.flux", "com/foo/Bar.groovy");
        // The broken file is left out, but all the other usages are still found.
        assertEquals(using, files(service.find(BAR)));

        write("com/bar/Broken.groovy", "package com.bar\n\nimport com.foo.Bar\n\nclass Broken {\n    Bar bar\n}\n");
        // The path is relative. The added expectation below depends on it being read against the
        // project base.
        service.index(Paths.get("com/bar/Broken.groovy"));
        using.add("com/bar/Broken.groovy");
        assertEquals(using, files(service.find(BAR)));
    }

    @Test
    void usageFunctionsDropSelfReferences() throws IOException {
        index();

        Set<Usage> bar = service.find(BAR);
        GroovyUsageFunction groovy = new GroovyUsageFunction();
        // Every usage in the declaring file refers to the class itself, so the function drops the
        // whole root and returns null.
        assertNull(groovy.apply("com.foo.Bar", root(bar, "com/foo/Bar.groovy")));
        assertEquals(5, groovy.apply("com.foo.Bar", root(bar, "com/bar/User.groovy")).usages().size());
        Usage gloop = root(bar, "com/acme/greet.gloop");
        // A root from a non-Groovy file comes back equal to the input.
        assertEquals(gloop, groovy.apply("com.foo.Bar", gloop));

        Usage model = root(service.find(GloopModelToken.of("com.acme.Person")), "com/acme/Person.model");
        // The model's own name at $.name counts as a usage; the model function then keeps only the
        // property reference.
        assertEquals(Arrays.asList("$.name", "$.gloopProperties[1].reference"), locations(model));
        assertEquals(Arrays.asList("$.gloopProperties[1].reference"),
                locations(new GloopModelUsageFunction().apply("com.acme.Person", model)));
    }

    @Test
    void movesAGroovyClassToAnotherPackageAndRewritesItsUsages() throws IOException {
        // Helper shares Bar's old package, so it uses Bar without an import. Other is in the
        // target package and uses the nested Bar.Inner.
        write("com/foo/Helper.groovy", "package com.foo\n\nclass Helper {\n\n    Bar bar = new Bar()\n}\n");
        write("com/baz/Other.groovy", "package com.baz\n\nimport com.foo.Bar\n\nclass Other {\n\n    Bar bar\n    Bar.Inner inner\n}\n");
        // Writes Bar.class and Bar$Inner.class next to the source, so the test can check that the
        // move removes them.
        compile("com/foo/Bar.groovy");
        index();
        String user = read("com/bar/User.groovy");

        service.replace(BAR, QUX);

        assertFalse(Files.exists(base.resolve("com/foo/Bar.groovy")));
        assertFalse(Files.exists(base.resolve("com/foo/Bar.class")));
        assertFalse(Files.exists(base.resolve("com/foo/Bar$Inner.class")));
        // The expected source comes from the untouched example project, which is read relative to
        // the working directory rather than from base.
        assertEquals(read("example/project/com/foo/Bar.groovy", Paths.get("."))
                .replace("package com.foo", "package com.baz").replace("Bar", "Qux"), read("com/baz/Qux.groovy"));
        assertEquals(user.replace("import com.foo.Bar", "import com.baz.Qux").replace("Bar", "Qux"),
                read("com/bar/User.groovy"));
        // Helper now needs an import, which goes straight after the package line with no blank
        // line before the class.
        assertEquals("package com.foo\n\nimport com.baz.Qux\nclass Helper {\n\n    Qux bar = new Qux()\n}\n",
                read("com/foo/Helper.groovy"));
        // Qux now lives in Other's own package, so its import is removed.
        assertEquals("package com.baz\n\nclass Other {\n\n    Qux bar\n    Qux.Inner inner\n}\n", read("com/baz/Other.groovy"));

        Path greet = base.resolve("com/acme/greet.gloop");
        assertEquals("com.baz.Qux", JsonPath.read(greet.toFile(), "$.steps[0].className"));
        assertEquals("new com.baz.Qux().name", JsonPath.read(greet.toFile(), "$.steps[3].lines[0].expression"));
        assertEquals("com.baz.Qux",
                JsonPath.read(base.resolve("com/acme/Person.model").toFile(), "$.gloopProperties[0].objectClassName"));
        // The rewritten Flux JSON keeps its four-space pretty-printed layout.
        assertTrue(read("com/acme/flow.flux").startsWith("{\n    \"states\": [\n        {\n"));

        assertTrue(service.find(BAR).isEmpty());
        assertEquals(files("com/bar/User.groovy", "com/acme/greet.gloop", "com/acme/Person.model",
                "com/acme/flow.flux", "com/baz/Qux.groovy", "com/foo/Helper.groovy", "com/baz/Other.groovy"),
                files(service.find(QUX)));
    }

    @Test
    void failsARenameThatCannotRewriteAUsingFileAndChangesNothing() throws IOException {
        index();
        String user = read("com/bar/User.groovy");
        // Turns a using file into invalid JSON so that rewriting it must fail.
        write("com/acme/greet.gloop", "{");

        // replace throws, and the checks below show that no file or index entry changed, including
        // the earlier files such as User.groovy.
        assertThrows(IllegalStateException.class, () -> service.replace(BAR, QUX));

        assertTrue(Files.exists(base.resolve("com/foo/Bar.groovy")));
        assertEquals(user, read("com/bar/User.groovy"));
        assertEquals(files("com/bar/User.groovy", "com/acme/greet.gloop", "com/acme/Person.model",
                "com/acme/flow.flux", "com/foo/Bar.groovy"), files(service.find(BAR)));
    }

    @Test
    void renamesAGroovyClassWithinItsPackage() throws IOException {
        index();

        service.replace(BAR, GroovyClassToken.of("com.foo.Baz"));

        assertTrue(read("com/foo/Baz.groovy").startsWith("package com.foo\n\nclass Baz {\n"));
        assertTrue(read("com/bar/User.groovy").contains("import com.foo.Baz\n"));
        assertTrue(read("com/bar/User.groovy").contains("        Baz b = new Baz()\n"));
        // Only usages in files named Baz.groovy are kept, so the assertion checks that the moved
        // declaration itself is indexed under the new name.
        assertEquals(files("com/foo/Baz.groovy"),
                files(service.find(GroovyClassToken.of("com.foo.Baz"))).stream()
                        .filter(file -> file.endsWith("Baz.groovy")).collect(Collectors.toSet()));
    }

    @Test
    void movesAGroovyClassThatNothingUses() throws IOException {
        write("com/foo/Lone.groovy", "package com.foo\n\nclass Lone {\n}\n");
        index();

        // A move with no usages still rewrites the package and class lines.
        service.replace(GroovyClassToken.of("com.foo.Lone"), GroovyClassToken.of("com.baz.Alone"));

        assertFalse(Files.exists(base.resolve("com/foo/Lone.groovy")));
        assertEquals("package com.baz\n\nclass Alone {\n}\n", read("com/baz/Alone.groovy"));
    }

    @Test
    void renamesGloopServicesModelsTemplatesAndFluxServices() throws IOException {
        index();

        // The renames run in order. The later ones rewrite hello.gloop, which the first one has
        // already moved, so the checks below also confirm that the index tracks the new file.
        service.replace(GloopServiceToken.of("com.acme.greet"), GloopServiceToken.of("com.acme.sub.hello"));
        service.replace(GloopModelToken.of("com.acme.Person"), GloopModelToken.of("com.acme.People"));
        service.replace(GloopTemplateToken.of("com.acme.page"), GloopTemplateToken.of("com.acme.view"));
        service.replace(FluxServiceToken.of("com.acme.flow"), FluxServiceToken.of("com.acme.flow2"));

        for (String gone : Arrays.asList("greet.gloop", "Person.model", "page.gtpl", "flow.flux")) {
            assertFalse(Files.exists(base.resolve("com/acme").resolve(gone)), gone);
        }
        Path hello = base.resolve("com/acme/sub/hello.gloop");
        assertEquals("com.acme.People", JsonPath.read(hello.toFile(), "$.input[0].gloopProperties[0].reference"));
        assertEquals("com.acme.view", JsonPath.read(hello.toFile(), "$.steps[2].templateName"));
        assertEquals("com.acme.flow2", JsonPath.read(hello.toFile(), "$.steps[1].namespace"));
        // The Groovy class reference in the same file is left alone.
        assertEquals("new com.foo.Bar().name", JsonPath.read(hello.toFile(), "$.steps[3].lines[0].expression"));
        assertEquals("com.acme.sub.hello",
                JsonPath.read(base.resolve("com/acme/view.gtpl").toFile(), "$.steps[0].children[0].name"));
        assertEquals("com.acme.sub.hello",
                JsonPath.read(base.resolve("com/acme/flow2.flux").toFile(), "$.states[0].action.name"));
        assertEquals("com.acme.sub.hello", JsonPath.read(base.resolve("com/acme/shop.api").toFile(), "$.operations[0]"));
        Path people = base.resolve("com/acme/People.model");
        assertEquals("People", JsonPath.read(people.toFile(), "$.name"));
        assertEquals("com.acme.People", JsonPath.read(people.toFile(), "$.gloopProperties[1].reference"));
        assertEquals("com.acme.People", JsonPath.read(base.resolve("com/acme/Customer.model").toFile(), "$.reference"));
        String user = read("com/bar/User.groovy");
        // Both the string-extension call form and the static call form are rewritten.
        assertTrue(user.contains("'com.acme.sub.hello'.gloop()\n        GloopInvoker.gloop('com.acme.sub.hello')\n"));
        assertTrue(user.contains("@GloopObjectParameter('person#com.acme.People')\n"));
        assertTrue(user.contains("'com.acme.flow2'.fluxExecute()\n        FluxMethods.fluxExecute('com.acme.flow2')\n"));

        assertTrue(service.find(GloopServiceToken.of("com.acme.greet")).isEmpty());
        assertEquals(files("com/acme/shop.api", "com/acme/flow2.flux", "com/acme/view.gtpl", "com/bar/User.groovy"),
                files(service.find(GloopServiceToken.of("com.acme.sub.hello"))));
        assertEquals(files("com/acme/sub/hello.gloop", "com/bar/User.groovy"),
                files(service.find(FluxServiceToken.of("com.acme.flow2"))));
    }

    @Test
    void deletesANeedleWithItsCompiledClassesAndIndex() throws IOException {
        compile("com/foo/Bar.groovy");
        index();
        assertTrue(Files.exists(base.resolve("com/foo/Bar$Inner.class")));

        service.delete(BAR);
        service.delete(GloopServiceToken.of("com.acme.greet"));
        // Deleting a class that does not exist completes without an exception.
        service.delete(GroovyClassToken.of("com.foo.Missing"));

        for (String gone : Arrays.asList("com/foo/Bar.groovy", "com/foo/Bar.class", "com/foo/Bar$Inner.class",
                "com/acme/greet.gloop")) {
            assertFalse(Files.exists(base.resolve(gone)), gone);
        }
        assertTrue(service.find(BAR).isEmpty());
        assertTrue(service.find(GloopServiceToken.of("com.acme.greet")).isEmpty());
        // Deleting Bar does not remove files that referred to it.
        assertTrue(Files.exists(base.resolve("com/bar/User.groovy")));
    }

    private void compile(String file) {
        CompilerConfiguration configuration = new CompilerConfiguration();
        // Class files go into base under their package folders, next to the sources.
        configuration.setTargetDirectory(base.toFile());
        CompilationUnit unit = new CompilationUnit(configuration);
        unit.addSource(base.resolve(file).toFile());
        unit.compile();
    }

    private void write(String file, String content) throws IOException {
        // Creates any missing package folders first, so tests can add files in new packages.
        Files.createDirectories(base.resolve(file).getParent());
        Files.write(base.resolve(file), content.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String file) throws IOException {
        return read(file, base);
    }

    /**
     * Static so that it can read from any directory, such as the original example project.
     */
    private static String read(String file, Path directory) throws IOException {
        return new String(Files.readAllBytes(directory.resolve(file)), StandardCharsets.UTF_8);
    }

    private Set<String> files(Set<Usage> roots) {
        // Each root's location is an absolute path string; collecting into a set merges roots that
        // share a file.
        return roots.stream().map(root -> base.relativize(Paths.get(root.location())).toString()).collect(Collectors.toSet());
    }

    private static Set<String> files(String... files) {
        return new HashSet<>(Arrays.asList(files));
    }

    private Usage root(Set<Usage> roots, String file) {
        // get() throws NoSuchElementException when no root has that file, which fails the calling
        // test.
        return roots.stream().filter(root -> root.location().equals(base.resolve(file).toString())).findFirst().get();
    }

    private static List<Integer> lines(Usage root) {
        // Keeps the order in which usages() yields usages, which the list comparisons in the tests
        // depend on.
        return root.usages().stream().map(usage -> usage.range().line()).collect(Collectors.toList());
    }

    private static List<String> locations(Usage root) {
        return root.usages().stream().map(Usage::location).collect(Collectors.toList());
    }
}
