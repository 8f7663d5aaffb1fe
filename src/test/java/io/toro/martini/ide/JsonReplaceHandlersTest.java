/*
 * Checks the handlers that rewrite JSON values of Gloop and Flux files when a file is renamed, and
 * checks how Gloop steps are numbered. Each JSON handler gets a haystack made of one JSON path
 * over a shared document. It returns the rewritten value or nothing. Filters taken from the
 * configurers decide which paths each handler touches.
 */
package io.toro.martini.ide;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import io.toro.martini.GroovyCompilerEngine;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.io.FilenameUtils;
import org.junit.jupiter.api.Test;

/**
 * How the JSON values of Gloop and Flux files follow a renamed needle, and how Gloop steps are numbered.
 */
class JsonReplaceHandlersTest {

    private static final Path BASE = Paths.get("example/project").toAbsolutePath();
    private static final PackageAwareNamespaceConverter NAMESPACE = new PackageAwareNamespaceConverter(new NamespaceConverter(BASE));
    /**
     * These two filters match Groovy snippets and a model's own name; the tests below show which
     * handler skips what they match and which handler keeps it.
     */
    private static final Predicate<JsonHaystack> SNIPPETS = ServiceFileJsonConfigurer.filterGloovyStepAndSetExpression();
    private static final Predicate<JsonHaystack> SELF = GloopModelFileJsonSurferConfigurer.filterSelfReference();
    private static final Path BAR = BASE.resolve("com/foo/Bar.groovy");
    private static final Path QUX = BASE.resolve("com/baz/Qux.groovy");

    /**
     * JUnit makes a new instance for each test, so each test starts from this document; the third
     * step's script does not compile.
     */
    private final DocumentContext document = JsonPath.parse("{\"name\": \"Person\", \"steps\": ["
            + "{\"type\": \"invokeCode\", \"className\": \"com.foo.Bar\"},"
            + "{\"type\": \"gloovy\", \"gloovyScript\": \"new com.foo.Bar().hello()\"},"
            + "{\"type\": \"gloovy\", \"gloovyScript\": \"new com.foo.Bar(\"}]}");

    /**
     * Reads the rewritten value back at the same path, which shows that the handler wrote into the
     * document itself.
     */
    private Optional<Object> replace(ReplaceHandler<Path, JsonHaystack, JsonHaystack> handler, Path oldNeedle, Path newNeedle, String path) {
        return handler.replace(oldNeedle, newNeedle, JsonHaystack.create(JsonPath.compile(path), document))
                .map(json -> json.getContext().read(json.getJsonPath()));
    }

    @Test
    void namespaceHandlerRewritesReferencesButNotSnippetsOrTheModelsOwnName() {
        // A path that either filter matches is left alone, so the className is rewritten while the
        // snippet and the name are not.
        NamespaceJsonReplaceHandler handler = new NamespaceJsonReplaceHandler(NAMESPACE.reverse(), SNIPPETS.or(SELF));

        assertEquals(Optional.of("com.baz.Qux"), replace(handler, BAR, QUX, "$.steps[0].className"));
        // The first call already stored com.baz.Qux in the shared document, so the old name is no
        // longer found there.
        assertEquals(Optional.empty(), replace(handler, BAR, QUX, "$.steps[0].className"));
        assertEquals(Optional.empty(), replace(handler, BAR, QUX, "$.steps[1].gloovyScript"));
        assertEquals(Optional.empty(), replace(handler, BAR, QUX, "$.name"));
        // The skipped snippet is still untouched in the document.
        assertEquals("new com.foo.Bar().hello()", document.read("$.steps[1].gloovyScript"));
    }

    @Test
    void selfReferenceHandlerRenamesOnlyTheModelsOwnName() {
        // With the self filter negated and names taken from file base names, only $.name is
        // rewritten, from Person to People.
        NamespaceJsonReplaceHandler handler = new NamespaceJsonReplaceHandler(path -> FilenameUtils.getBaseName(path.toString()), SELF.negate());
        Path person = BASE.resolve("com/acme/Person.model");
        Path people = BASE.resolve("com/acme/People.model");

        assertEquals(Optional.of("People"), replace(handler, person, people, "$.name"));
        assertEquals(Optional.empty(), replace(handler, person, people, "$.steps[0].className"));
    }

    @Test
    void snippetHandlerRewritesOnlyGroovySnippets() {
        // For this handler the snippet filter selects what is rewritten: the script is compiled
        // with the engine, and its lines go through the factory's line handler.
        GroovySnippetReplaceHandler handler = new GroovySnippetReplaceHandler(NAMESPACE,
                new GroovyLineReplaceHandlerFactory(NAMESPACE.reverse()).create(), new GroovyCompilerEngine(BASE), SNIPPETS);

        assertEquals(Optional.of("new com.baz.Qux().hello()"), replace(handler, BAR, QUX, "$.steps[1].gloovyScript"));
        assertEquals(Optional.empty(), replace(handler, BAR, QUX, "$.steps[0].className"));
        // a snippet that does not compile keeps its text
        assertEquals(Optional.of("new com.foo.Bar("), replace(handler, BAR, QUX, "$.steps[2].gloovyScript"));
        // fixLastLine makes the rewritten text end like the original: a trailing newline in the
        // original becomes the platform separator, and none in the original means none in the
        // result.
        assertEquals("a" + System.lineSeparator(), GroovySnippetReplaceHandler.fixLastLine("x\n", "a"));
        assertEquals("a", GroovySnippetReplaceHandler.fixLastLine("x", "a\n"));
    }

    @Test
    void gloopLineNumbersCountStepsInOrderPerFile() {
        // Keys are a file name, a colon and a step path, and numbers count steps in order within
        // each file.
        GloopLineNumberHandler handler = new GloopLineNumberHandler();

        assertEquals(1, handler.incrementLineNumber("a:steps[0]"));
        assertEquals(2, handler.incrementLineNumber("a:steps[1]"));
        assertEquals(3, handler.incrementLineNumber("a:steps[1].children[0]"));
        // Asking again for a step gives the number it already has, not a new one.
        assertEquals(2, handler.incrementLineNumber("a:steps[1]"));
        // Paths below a step, such as its lines or nested properties, take that step's number.
        assertEquals(3, handler.getLineNumber("a:steps[1].children[0].lines[2]"));
        assertEquals(3, handler.getLineNumber("a:steps[1].children[0].gloopProperties[0].gloopProperties[1]"));
        assertEquals(6, handler.incrementLineNumber("a:steps[2].catch[0]"));
        // Another file prefix starts again at 1.
        assertEquals(1, handler.incrementLineNumber("b:steps[0]"));
        // Paths outside steps, or paths with no file prefix, give -1.
        assertEquals(-1, handler.incrementLineNumber("a:input[0]"));
        assertEquals(-1, handler.incrementLineNumber("steps[0]"));
    }
}
