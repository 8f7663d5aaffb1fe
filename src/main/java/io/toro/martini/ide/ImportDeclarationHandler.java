/*
 * Rewrites one source line at a time when a class used by a haystack class moves from one
 * qualified name to another. The constructor works out two facts from the haystack's module before
 * any line is seen: the line where a new import would go, and whether an import must be added at
 * all. The caller then passes each Line to update. update checks, in this order, whether to skip
 * everything, insert an import, rewrite a matching import, or leave the line alone.
 */
package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

import com.google.common.annotations.VisibleForTesting;

import io.toro.martini.ReadOnlyASTNode;
import io.toro.martini.ReadOnlyImportNode;
import io.toro.martini.ReadOnlyModuleNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ImportDeclarationHandler implements DeclarationHandler {

    private static final Logger logger = LoggerFactory.getLogger(ImportDeclarationHandler.class);

    private final String oldNeedleClassName;
    private final String newNeedleClassName;
    private final String haystackClassName;
    private final int importLine;
    private final boolean shouldAddImport;
    private final boolean hasUsageInMethodBody;

    ImportDeclarationHandler(final String oldNeedleClassName,
                             final String newNeedleClassName,
                             final String haystackClassName,
                             final boolean hasUsageInMethodBody,
                             final ReadOnlyModuleNode node) {
        requireNonNull(node, "node is null");
        this.oldNeedleClassName = requireNonNull(oldNeedleClassName, "oldNeedleClassName is null");
        this.newNeedleClassName = requireNonNull(newNeedleClassName, "newNeedleClassName is null");
        this.haystackClassName = requireNonNull(haystackClassName, "haystackClassName is null");
        this.hasUsageInMethodBody = hasUsageInMethodBody;
        // Both values are computed once, so every later update call checks against the same
        // insertion line and the same decision.
        this.importLine = getImportLine(node);
        this.shouldAddImport = shouldAddImport(oldNeedleClassName, newNeedleClassName, haystackClassName, node);
    }

    @Override
    public boolean supports() {
        return true;
    }

    @Override
    public Optional<DeclarationHandlerResult> update(final Line line) {
        final Declaration importDeclaration = DeclarationHandlerUtils.getDeclaration(line.content);
        final String content = DeclarationHandlerUtils.cleanupLine(line.content);
        final boolean inDefaultPackage = DeclarationHandlerUtils.isInDefaultPackage(newNeedleClassName);
        // Either flag means the haystack can reach the new class without any import.
        final boolean inSamePackage = isSamePackage(haystackClassName, newNeedleClassName);

        // A line equal to "import " plus the old name is the old import itself; when no import is
        // needed, finding it makes the result SKIP_ALL.
        final boolean importLineFound = content.equals("import " + oldNeedleClassName);
        final String currentLineClassName = DeclarationHandlerUtils.getClassName(content);
        // This is true for an import of a class in the new class's package when the old simple
        // name equals the haystack's simple name, e.g. old x.B and haystack a.B share the simple
        // name B.
        final boolean currentImportLineIsInSamePackage = currentLineClassName != null
                && isSamePackage(newNeedleClassName, currentLineClassName)
                && DeclarationHandlerUtils.getSimpleClassName(oldNeedleClassName)
                    .equals(DeclarationHandlerUtils.getSimpleClassName(haystackClassName))
                && content.startsWith("import");

        final String packageName = DeclarationHandlerUtils.getPackageName(oldNeedleClassName);
        // This marks a non-import line that spells out the old package, such as a fully qualified
        // use, and it blocks the insertion below; an empty package name always gives false.
        final boolean containsPackageName = !packageName.isEmpty()
                && content.contains(packageName)
                && !content.startsWith("import");
        if (((inDefaultPackage || inSamePackage) && importLineFound)
                || currentImportLineIsInSamePackage) {
            return Optional.of(DeclarationHandlerResult.SKIP_ALL);
        }

        // Insertion happens only on the precomputed import line and only when the class is used in
        // a method body; the new import is returned with both flags false, unlike the rewrite
        // below.
        if (shouldAddImport && line.number == importLine && hasUsageInMethodBody && !containsPackageName) {
            final String replacementLine = "import " + newNeedleClassName + System.lineSeparator();
            return Optional.of(DeclarationHandlerResult.create(replacementLine, false, false));
        }

        // This matches single, static and member or star imports of the old name, e.g. with old
        // a.B both "import a.B" and "import static a.B.foo" match; modifyLine then rebuilds the
        // declaration around the new name.
        final String regex = "import(\\s)?(static)?(\\s)?" + oldNeedleClassName + "(\\.[A-Za-z0-9.*]*)?";
        if (content.matches(regex) && importDeclaration != null) {
            final String replacementLine = DeclarationHandlerUtils.modifyLine(importDeclaration, newNeedleClassName) + System.lineSeparator();
            return Optional.of(DeclarationHandlerResult.create(replacementLine, true, true));
        }

        // Empty tells the caller that this handler leaves the line as it is.
        return Optional.empty();
    }

    // Package and access levels for unit testing
    @VisibleForTesting
    static boolean shouldAddImport(final String oldClassName,
                                   final String newClassName,
                                   final String haystackClassName,
                                   final ReadOnlyModuleNode node) {
        // This is true only when the haystack has no import for the old simple name, the new
        // class's package is non-default and differs from the haystack's, and the old class is not
        // the haystack itself.
        return !hasImport(node, oldClassName)
                && !DeclarationHandlerUtils.isInDefaultPackage(newClassName)
                && !isSamePackage(haystackClassName, newClassName)
                && !oldClassName.equals(haystackClassName);
    }

    @VisibleForTesting
    static boolean hasImport(final ReadOnlyModuleNode node, final String className) {
        // Matching is by simple name only: either a static star or star import whose type has that
        // simple name, or a named import found under it.
        final String simpleClassName = DeclarationHandlerUtils.getSimpleClassName(className);
        return containsImport(node.getStaticStarImports().values(), simpleClassName)
                || containsImport(node.getStarImports(), simpleClassName)
                || node.getImport(simpleClassName) != null;
    }

    @VisibleForTesting
    static boolean containsImport(final Collection<ReadOnlyImportNode> collection, final String simpleClassName) {
        // Import nodes with no resolved type are skipped rather than compared.
        return collection.stream()
                .filter(importNode -> importNode.getType() != null)
                .anyMatch(importNode -> importNode.getType().getNameWithoutPackage().equals(simpleClassName));
    }

    @VisibleForTesting
    static boolean isSamePackage(final String clazz, final String anotherClazz) {
        return DeclarationHandlerUtils.getPackageName(clazz)
                .equals(DeclarationHandlerUtils.getPackageName(anotherClazz));
    }

    @VisibleForTesting
    static int getImportLine(final ReadOnlyModuleNode node) {
        final List<ReadOnlyImportNode> importNodes = new ArrayList<>();
        // Each lookup is guarded separately, so a failure in one still lets the other contribute;
        // the failure is logged, not thrown.
        try {
            importNodes.addAll(node.getImports());
        } catch (Throwable e) {
            logger.warn("Failed to retrieve imports", e);
        }

        try {
            importNodes.addAll(node.getStarImports());
        } catch (Throwable e) {
            logger.warn("Failed to retrieve star imports", e);
        }

        return importNodes.stream()
                .map(ReadOnlyASTNode::getLineNumber)
                .filter(num -> num > 0)
                .max(Comparator.naturalOrder())
                .map(num -> num + 1)
                .orElse(node.getPackage() != null ? 3 : 1);
    }
}
