/*
 * Checks how a single line of Groovy code is rewritten when the class com.foo.Bar under /code is
 * renamed or moved. Most cases go through the handler from GroovyLineReplaceHandlerFactory, and
 * the last test uses GroovyLineReplaceHandler on its own. A helper turns each result into the new
 * text, or into null when the handler returns nothing.
 */
package io.toro.martini.ide;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * How a using line of Groovy code is rewritten when a class is renamed or moved.
 */
class LineReplaceHandlersTest {

    private static final Path BASE = Paths.get("/code");
    private static final PackageAwareNamespaceConverter NAMESPACE = new PackageAwareNamespaceConverter(new NamespaceConverter(BASE));
    private static final Path BAR = BASE.resolve("com/foo/Bar.groovy");
    private static final Path QUX = BASE.resolve("com/baz/Qux.groovy");

    /**
     * Built from the path-to-namespace direction of the converter, so needles given as files
     * become names such as com.foo.Bar.
     */
    private final ReplaceHandler<Path, Line, Line> factoryHandler = new GroovyLineReplaceHandlerFactory(NAMESPACE.reverse()).create();

    /**
     * The old needle is always Bar and the line number is always 1; only the new file varies.
     */
    private String replace(ReplaceHandler<Path, Line, Line> handler, Path newNeedle, String line) {
        return handler.replace(BAR, newNeedle, Line.create(1, line)).map(replaced -> replaced.content).orElse(null);
    }

    @Test
    void namespaceLineReplaceHandlerRewritesEveryKindOfUse() {
        // The simple name is replaced wherever a type appears: declarations, fields, generics,
        // static calls, parameters, class headers, constructors, annotations and casts.
        assertEquals("    Qux b = new Qux()", replace(factoryHandler, QUX, "    Bar b = new Bar()"));
        assertEquals("    private final Qux field", replace(factoryHandler, QUX, "    private final Bar field"));
        assertEquals("    Map<String, Qux> bars = [:]", replace(factoryHandler, QUX, "    Map<String, Bar> bars = [:]"));
        assertEquals("        Qux.hello()", replace(factoryHandler, QUX, "        Bar.hello()"));
        assertEquals("    def register(Qux bar, String name) {", replace(factoryHandler, QUX, "    def register(Bar bar, String name) {"));
        assertEquals("class Qux extends Base {", replace(factoryHandler, QUX, "class Bar extends Base {"));
        assertEquals("class User extends Qux {", replace(factoryHandler, QUX, "class User extends Bar {"));
        assertEquals("    Qux() {", replace(factoryHandler, QUX, "    Bar() {"));
        assertEquals("@Qux", replace(factoryHandler, QUX, "@Bar"));
        assertEquals("    def x = (Qux) y", replace(factoryHandler, QUX, "    def x = (Bar) y"));
    }

    @Test
    void namespaceLineReplaceHandlerLeavesOtherWordsAlone() {
        // Only the whole word Bar counts, so barista and BarFoo are not matched and the first line
        // gives null.
        assertEquals(null, replace(factoryHandler, QUX, "    def barista = 1"));
        assertEquals("    BarFoo x = new Qux()", replace(factoryHandler, QUX, "    BarFoo x = new Bar()"));
        assertEquals("class User extends BarFoo implements Qux {", replace(factoryHandler, QUX, "class User extends BarFoo implements Bar {"));
        Path keyword = BASE.resolve("com/baz/Class.groovy");
        // With Class as the new simple name, the line comes back unchanged and not empty.
        assertEquals("    Bar b = new Bar()", replace(factoryHandler, keyword, "    Bar b = new Bar()"));
        // Moving to com.baz.Bar keeps the simple name, so only the exact qualified com.foo.Bar
        // changes, while com.foobar and com.foo.Other stay.
        assertEquals("    def x = foo(com.baz.Bar.x(), com.foobar.Thing.y(), com.foo.Other.z())", replace(factoryHandler,
                BASE.resolve("com/baz/Bar.groovy"), "    def x = foo(com.foo.Bar.x(), com.foobar.Thing.y(), com.foo.Other.z())"));
        // Moving to the default package turns com.foo.Bar into Bar, but org.com.foo.Bar, a name
        // with a longer prefix, stays.
        assertEquals("    def x = foo(Bar.x(), org.com.foo.Bar.y(), com.foo.Other.z())", replace(factoryHandler,
                BASE.resolve("Bar.groovy"), "    def x = foo(com.foo.Bar.x(), org.com.foo.Bar.y(), com.foo.Other.z())"));
        // Moving out of the default package qualifies the bare Bar as com.baz.Bar and leaves
        // FooBar and the other package's Bar alone.
        assertEquals("    def register(com.baz.Bar bar, FooBar other, com.y.Bar third) {", factoryHandler.replace(
                BASE.resolve("Bar.groovy"), BASE.resolve("com/baz/Bar.groovy"),
                Line.create(1, "    def register(Bar bar, FooBar other, com.y.Bar third) {")).get().content);
    }

    @Test
    void namespaceLineReplaceHandlerRewritesQualifiedNamesAndStrings() {
        // A qualified use stays qualified, with the new namespace.
        assertEquals("    com.baz.Qux b = new com.baz.Qux()", replace(factoryHandler, QUX, "    com.foo.Bar b = new com.foo.Bar()"));
        // A quoted dotted name inside a string is rewritten too; it is derived from the paths of
        // the two gloop files.
        assertEquals("    'com.acme.sub.hello'.gloop()", factoryHandler.replace(BASE.resolve("com/acme/greet.gloop"),
                BASE.resolve("com/acme/sub/hello.gloop"), Line.create(1, "    'com.acme.greet'.gloop()")).get().content);
    }

    @Test
    void groovyLineReplaceHandlerPrefersTheQualifiedName() {
        // This handler takes the two-way converter itself and, as the first case shows, rewrites a
        // qualified name into the new qualified name.
        GroovyLineReplaceHandler handler = new GroovyLineReplaceHandler(NAMESPACE);
        assertEquals("    com.baz.Qux b = x", replace(handler, QUX, "    com.foo.Bar b = x"));
        assertEquals("    Qux b = new Qux()", replace(handler, QUX, "    Bar b = new Bar()"));
        Optional<Line> keyword = handler.replace(BAR, BASE.resolve("com/baz/Class.groovy"), Line.create(3, "    Bar b"));
        assertEquals("    Bar b", keyword.get().content);
    }
}
