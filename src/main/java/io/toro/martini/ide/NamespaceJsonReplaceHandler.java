/*
 * Replaces the namespace string stored at a JSON haystack's path with one derived from the new
 * needle path. An empty result means no edit was made: either the filter rejected the haystack, or
 * the stored value already equals the new namespace. Otherwise a new JsonHaystack carries the same
 * path and the updated context.
 */
package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

public class NamespaceJsonReplaceHandler implements ReplaceHandler<Path, JsonHaystack, JsonHaystack> {

    private final Function<Path, String> namespaceConverter;
    private final Predicate<JsonHaystack> filter;

    NamespaceJsonReplaceHandler(final Function<Path, String> namespaceConverter) {
        // The default filter lets every haystack through.
        this(namespaceConverter, jsonHaystack -> false);
    }

    NamespaceJsonReplaceHandler(final Function<Path, String> namespaceConverter,
                                final Predicate<JsonHaystack> filter) {
        this.namespaceConverter = requireNonNull(namespaceConverter, "namespaceConverter is null");
        this.filter = requireNonNull(filter, "filter is null");
    }

    @Override
    public Optional<JsonHaystack> replace(final Path oldNeedle, final Path newNeedle, final JsonHaystack haystack) {
        if (filter.test(haystack)) {
            return Optional.empty(); // indicate no modifications
        }

        final JsonPath jsonPath = haystack.getJsonPath();
        DocumentContext context = haystack.getContext();

        final String newNamespace = namespaceConverter.apply(newNeedle);
        final Object existing = context.read(jsonPath);
        // Comparing first avoids reporting an edit for a value that is already in place.
        if (newNamespace.equals(existing)) {
            return Optional.empty();
        }

        context = context.set(jsonPath, newNamespace);
        return Optional.of(JsonHaystack.create(jsonPath, context));
    }
}
