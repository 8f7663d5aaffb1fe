/*
 * Rewrites one line of text when a file moves from one path to another. The converter turns both
 * paths into namespaces, and those into simple class names; a line that lacks the old simple name
 * gets an empty result. Otherwise the registered string handlers run in registration order, each
 * taking the previous one's output. The line comes back with its number unchanged.
 */
package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

import com.google.common.base.Converter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.lang.model.SourceVersion;

final class NamespaceLineReplaceHandler implements ReplaceHandler<Path, Line, Line> {

    private final Converter<Path, String> converter;
    /**
     * Handlers are applied in the order they were registered.
     */
    private final List<ReplaceHandler<String, String, String>> replaceHandlers;

    NamespaceLineReplaceHandler(final Converter<Path, String> converter) {
        this.converter = requireNonNull(converter, "converter is null");
        this.replaceHandlers = new ArrayList<>();
    }

    public void register(final ReplaceHandler<String, String, String> replaceHandler) {
        replaceHandlers.add(replaceHandler);
    }

    @Override
    public Optional<Line> replace(final Path oldNeedle, final Path newNeedle, final Line haystack) {
        if (oldNeedle == null || newNeedle == null) {
            return Optional.empty();
        }

        final String oldNamespace = converter.convert(oldNeedle);
        final String newNamespace = converter.convert(newNeedle);

        if (oldNamespace == null || newNamespace == null) {
            return Optional.empty();
        }

        final String oldClassName = DeclarationHandlerUtils.getSimpleClassName(oldNamespace);
        final String newClassName = DeclarationHandlerUtils.getSimpleClassName(newNamespace);
        if (oldClassName == null || newClassName == null) {
            return Optional.empty();
        }

        final String content = haystack.content;
        if (!content.contains(oldClassName)) {
            return Optional.empty();
        }

        // A new simple name that lowercases to a Java keyword, e.g. Import, returns the line
        // untouched but present, unlike the empty results above.
        if (SourceVersion.isKeyword(newClassName.toLowerCase())) {
            return Optional.of(haystack);
        }

        // each handler works on the result of the previous one
        String replacement = content;
        for (final ReplaceHandler<String, String, String> replaceHandler : replaceHandlers) {
            final Optional<String> replacementResult = replaceHandler.replace(oldNamespace, newNamespace, replacement);
            // An empty result from one handler keeps the text that handler was given.
            if (replacementResult.isPresent()) {
                replacement = replacementResult.get();
            }
        }

        // The result is present even when no handler changed the text.
        return Optional.of(Line.create(haystack.number, replacement));
    }
}
