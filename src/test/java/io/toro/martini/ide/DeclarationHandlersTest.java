/*
 * Checks how the import and package lines of a Groovy file are rewritten when a class moves, one
 * line at a time. Each test parses a small script with the shared engine and builds an
 * ImportDeclarationHandler or a PackageDeclarationHandler over it. It then feeds that handler
 * numbered lines, and an empty result means the line stays as it is. The static helpers that find
 * where an import goes and whether one is needed are checked directly.
 */
package io.toro.martini.ide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.martini.GroovyCompilerEngine;
import io.toro.martini.ReadOnlyModuleNode;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * How the import and package declarations of a Groovy file follow a moved class.
 */
class DeclarationHandlersTest {

    /**
     * Rewritten lines end with the platform separator, so expected texts are built with it and not
     * with a literal newline.
     */
    private static final String NL = System.lineSeparator();
    /**
     * The namespace converter and the engine's class path both start here, so com/foo/Bar.groovy
     * under it stands for com.foo.Bar.
     */
    private static final Path BASE = Paths.get("/code");
    private static final PackageAwareNamespaceConverter NAMESPACE = new PackageAwareNamespaceConverter(new NamespaceConverter(BASE));
    private static final GroovyCompilerEngine ENGINE = new GroovyCompilerEngine(BASE);

    private static ReadOnlyModuleNode parse(String code) {
        // Compiles only to the AST (resolve false), so types are not resolved and the classes the
        // scripts name need not exist under the base directory.
        return ENGINE.resolveAst(code, false);
    }

    private static Optional<DeclarationHandlerResult> update(DeclarationHandler handler, int number, String line) {
        return handler.update(Line.create(number, line));
    }

    @Test
    void importOfTheMovedClassIsRewritten() {
        // The file com.bar.User imports the old class both plainly and statically, and its package
        // differs from the new one, so both imports are rewritten and neither is dropped.
        ImportDeclarationHandler handler = new ImportDeclarationHandler("com.foo.Bar", "com.baz.Qux", "com.bar.User", true,
                parse("package com.bar\n\nimport com.foo.Bar\nimport static com.foo.Bar.hello\n\nclass User {}\n"));

        assertEquals(Optional.of(DeclarationHandlerResult.create("import com.baz.Qux" + NL, true, true)),
                update(handler, 3, "import com.foo.Bar"));
        // A static import keeps its member: only the class part com.foo.Bar becomes com.baz.Qux.
        assertEquals(Optional.of(DeclarationHandlerResult.create("import static com.baz.Qux.hello" + NL, true, true)),
                update(handler, 4, "import static com.foo.Bar.hello"));
        // A longer name that merely starts with the old one gives no result, and so does a line
        // that is not an import.
        assertEquals(Optional.empty(), update(handler, 5, "import com.foo.BarFoo"));
        assertEquals(Optional.empty(), update(handler, 6, "class User {}"));
    }

    @Test
    void importIsDroppedWhenTheClassMovesIntoTheFilesPackage() {
        ImportDeclarationHandler handler = new ImportDeclarationHandler("com.foo.Bar", "com.baz.Qux", "com.baz.Other", true,
                parse("package com.baz\n\nimport com.foo.Bar\n\nclass Other {}\n"));

        // The file is in com.baz, the new class's package, so the old import gives SKIP_ALL
        // instead of a rewritten line.
        assertEquals(Optional.of(DeclarationHandlerResult.SKIP_ALL), update(handler, 3, "import com.foo.Bar"));
    }

    @Test
    void importIsAddedAfterTheLastImportWhenTheClassLeavesTheFilesPackage() {
        ReadOnlyModuleNode node = parse("package com.foo\n\nimport java.util.List\n\nclass Helper {\n    Bar bar\n}\n");
        ImportDeclarationHandler handler = new ImportDeclarationHandler("com.foo.Bar", "com.baz.Qux", "com.foo.Helper", true, node);

        assertEquals(4, ImportDeclarationHandler.getImportLine(node));
        // Helper in com.foo used Bar with no import, and Qux now lives in com.baz, so the new
        // import is inserted at that line, which is empty here.
        assertEquals(Optional.of(DeclarationHandlerResult.create("import com.baz.Qux" + NL, false, false)), update(handler, 4, ""));
        // The body's use of Bar is not a declaration, so this handler gives no result for it.
        assertEquals(Optional.empty(), update(handler, 6, "    Bar bar"));
        assertEquals(3, ImportDeclarationHandler.getImportLine(parse("package com.foo\n\nclass Helper {}\n")));
        assertEquals(1, ImportDeclarationHandler.getImportLine(parse("class Helper {}\n")));

        // No import is needed in three cases: the file already sits in the new package, the new
        // name has no package, or the file is the moved class itself.
        assertFalse(ImportDeclarationHandler.shouldAddImport("com.foo.Bar", "com.baz.Qux", "com.baz.Other", node));
        assertFalse(ImportDeclarationHandler.shouldAddImport("com.foo.Bar", "Qux", "com.foo.Helper", node));
        assertFalse(ImportDeclarationHandler.shouldAddImport("com.foo.Bar", "com.baz.Qux", "com.foo.Bar", node));
        // Only an import of the exact class counts; a star import of its package does not.
        assertTrue(ImportDeclarationHandler.hasImport(parse("import com.foo.Bar\nclass A {}\n"), "com.foo.Bar"));
        assertFalse(ImportDeclarationHandler.hasImport(parse("import com.foo.*\nclass A {}\n"), "com.foo.Bar"));
    }

    @Test
    void packageDeclarationFollowsTheMovedFileOnly() {
        Path bar = BASE.resolve("com/foo/Bar.groovy");
        Path qux = BASE.resolve("com/baz/Qux.groovy");
        ReadOnlyModuleNode node = parse("package com.foo\n\nclass Bar {}\n");

        // Bar is passed both as the moved file and as the third argument, the file being edited,
        // so supports holds; with User as the third argument it does not.
        PackageDeclarationHandler handler = new PackageDeclarationHandler(bar, qux, bar, node.getPackage(), NAMESPACE);
        assertTrue(handler.supports());
        // The package line becomes the new package followed by two separators.
        assertEquals(Optional.of(DeclarationHandlerResult.create("package com.baz" + NL + NL, true, false)),
                update(handler, 1, "package com.foo"));
        assertEquals(Optional.empty(), update(handler, 3, "class Bar {}"));

        assertFalse(new PackageDeclarationHandler(bar, qux, BASE.resolve("com/bar/User.groovy"), node.getPackage(), NAMESPACE).supports());

        // Moving to the base directory means the default package, and the result then carries
        // flags but no new text.
        PackageDeclarationHandler toDefault = new PackageDeclarationHandler(bar, BASE.resolve("Qux.groovy"), bar, node.getPackage(), NAMESPACE);
        assertEquals(Optional.of(DeclarationHandlerResult.create(true, false)), update(toDefault, 1, "package com.foo"));

        Path lone = BASE.resolve("Bar.groovy");
        PackageDeclarationHandler fromDefault = new PackageDeclarationHandler(lone, qux, lone, null, NAMESPACE);
        assertEquals(Optional.of(DeclarationHandlerResult.create("package com.baz" + NL + NL, false, false)),
                update(fromDefault, 1, "class Bar {}"));
    }
}
