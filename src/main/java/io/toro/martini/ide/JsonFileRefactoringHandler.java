/*
 * Rewrites the JSON values that use a needle in one file. doReplace parses the file once into a
 * document context, then for each usage compiles its location as a JSON path. It passes the
 * resulting JsonHaystack through every replace handler in list order, each handler receiving the
 * previous one's result. Usages that at least one handler changed become sources of the returned
 * cursor, and finding usages is delegated to the wrapped usage handler.
 */
package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

import com.google.common.collect.ImmutableList;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Rewrites the JSON values (each usage's location is a JSON path) that use a needle, running the replace handlers
 * in order on each.
 */
final class JsonFileRefactoringHandler<T extends Path> extends FileRefactoringHandler<T> {

    private final UsageHandler<Path, Path> usageHandler;
    private final List<ReplaceHandler<Path, JsonHaystack, JsonHaystack>> replaceHandlers;

    JsonFileRefactoringHandler(final UsageHandler<Path, Path> usageHandler,
                               final List<ReplaceHandler<Path, JsonHaystack, JsonHaystack>> replaceHandlers) {
        this.usageHandler = requireNonNull(usageHandler, "usageHandler is null");
        // The copy fixes the handler order at construction, and Guava's ImmutableList rejects a
        // null list or element.
        this.replaceHandlers = ImmutableList.copyOf(replaceHandlers);
    }

    @Override
    Optional<Cursor<T>> doReplace(final T oldNeedle, final T newNeedle, final T haystack, final Set<Usage> usages) throws Exception {
        final DocumentContext context;
        try (final InputStream in = java.nio.file.Files.newInputStream(haystack)) {
            context = JsonPath.parse(in);
        }
        // Insertion order keeps the sources in the order the usages were given.
        final Set<Source<JsonHaystack>> sources = new LinkedHashSet<>();
        for (final Usage usage : usages) {
            JsonHaystack json = JsonHaystack.create(JsonPath.compile(usage.location()), context);
            boolean changed = false;
            for (final ReplaceHandler<Path, JsonHaystack, JsonHaystack> replaceHandler : replaceHandlers) {
                final Optional<JsonHaystack> replacement = replaceHandler.replace(oldNeedle, newNeedle, json);
                if (replacement.isPresent()) {
                    json = replacement.get();
                    changed = true;
                }
            }
            if (changed) {
                sources.add(Source.create(json, JsonHaystack.class));
            }
        }
        // The result is empty when no handler changed any usage.
        return sources.isEmpty() ? Optional.empty() : Optional.of(Cursor.create(haystack, sources));
    }

    @Override
    public Set<Usage> find(final T needle, final T haystack) {
        return usageHandler.find(needle, haystack);
    }
}
