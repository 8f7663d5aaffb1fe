package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

import com.google.common.base.Converter;

import io.toro.martini.ReadOnlyPackageNode;

import java.nio.file.Path;
import java.util.Optional;

final class PackageDeclarationHandler implements DeclarationHandler {

    private final ReadOnlyPackageNode packageNode;
    private final Path oldNeedle;
    private final Path newNeedle;
    private final Path haystack;
    private final String oldNeedleClassName;
    private final String newNeedleClassName;

    PackageDeclarationHandler(final Path oldNeedle,
                              final Path newNeedle,
                              final Path haystack,
                              final ReadOnlyPackageNode packageNode,
                              final Converter<String, Path> namespaceConverter) {
        requireNonNull(namespaceConverter, "namespaceConverter is null");
        this.oldNeedle = requireNonNull(oldNeedle, "oldNeedle is null");
        this.newNeedle = requireNonNull(newNeedle, "newNeedle is null");
        this.haystack = requireNonNull(haystack, "haystackClassName is null");
        // A null package node means the file declares no package.
        this.packageNode = packageNode;

        // The converter maps namespaces to paths, so its reverse is needed to get class names from
        // the needle paths.
        final Converter<Path, String> reverse = namespaceConverter.reverse();
        this.oldNeedleClassName = reverse.convert(oldNeedle);
        this.newNeedleClassName = reverse.convert(newNeedle);
    }

    @Override
    public boolean supports() {
        return oldNeedle.equals(haystack) || newNeedle.equals(haystack);
    }

    @Override
    public Optional<DeclarationHandlerResult> update(final Line line) {
        final Declaration declaration = DeclarationHandlerUtils.getDeclaration(line.content);
        DeclarationHandlerResult handlerResult = null;
        if (this.packageNode != null) {
            final int lineNumber = this.packageNode.getLineNumber();
            if(line.number == lineNumber) {
                if (DeclarationHandlerUtils.isInDefaultPackage(newNeedleClassName)
                        && !DeclarationHandlerUtils.isInDefaultPackage(oldNeedleClassName)) { // remove "package" declaration
                    // e.g. moving from a.b.C to C removes the package line with no replacement
                    // text.
                    handlerResult = DeclarationHandlerResult.create(true, false);
                } else if (declaration != null) {
                    // e.g. a new name of x.y.C turns the declaration into one for x.y.
                    final String replacementLine = DeclarationHandlerUtils.modifyLine(declaration, DeclarationHandlerUtils.getPackageName(newNeedleClassName)) + System.lineSeparator()
                    + System.lineSeparator();// add an empty line
                    handlerResult = DeclarationHandlerResult.create(replacementLine, true, false);
                }
            }
        } else if (line.number == 1 && !DeclarationHandlerUtils.getPackageName(newNeedleClassName).isEmpty()) {// if the class does not have package declaration and now it will have a package declaration, add one
            // e.g. moving from C to a.b.C yields "package a.b" plus a blank line, returned with
            // both flags false.
            final String replacementLine = "package " + DeclarationHandlerUtils.getPackageName(newNeedleClassName) + System.lineSeparator() +
                    System.lineSeparator();// add an empty line
            handlerResult = DeclarationHandlerResult.create(replacementLine, false, false);
        }

        return Optional.ofNullable(handlerResult);
    }
}
