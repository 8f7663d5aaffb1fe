/*
 * Dispatches refactoring to per-file-type handlers: doReplace and find both pick the first
 * registered handler whose predicate accepts the haystack and delegate to it.
 */
package io.toro.martini.ide;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Hands a haystack to the handler registered for it.
 */
final class MappedFileRefactoringHandler<T> extends FileRefactoringHandler<T> {

    /**
     * A LinkedHashMap keeps registration order, so the earlier registration wins when predicates
     * overlap, and registering an equal predicate again replaces its handler in place.
     */
    private final Map<Predicate<T>, FileRefactoringHandler<T>> handlers = new LinkedHashMap<>();

    void register(final Predicate<T> predicate, final FileRefactoringHandler<T> handler) {
        handlers.put(predicate, handler);
    }

    @Override
    Optional<Cursor<T>> doReplace(final T oldNeedle, final T newNeedle, final T haystack, final Set<Usage> usages) throws Exception {
        final Optional<FileRefactoringHandler<T>> handler = handler(haystack);
        // A haystack that no predicate accepts yields no cursor here and an empty set from find.
        return handler.isPresent() ? handler.get().doReplace(oldNeedle, newNeedle, haystack, usages) : Optional.empty();
    }

    @Override
    public Set<Usage> find(final T needle, final T haystack) {
        return handler(haystack).map(handler -> handler.find(needle, haystack)).orElse(Collections.emptySet());
    }

    private Optional<FileRefactoringHandler<T>> handler(final T haystack) {
        return handlers.entrySet().stream()
                .filter(entry -> entry.getKey().test(haystack))
                .map(Map.Entry::getValue)
                .findFirst();
    }
}
