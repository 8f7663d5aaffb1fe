package io.toro.martini.ide;

import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites a file's usages of a needle that is replaced by another.
 */
abstract class FileRefactoringHandler<T> implements ReplaceHandler<T, T, Cursor<T>> {

    final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * @return the rewritten haystack, or nothing when it does not use the old needle
     * @throws IllegalStateException when the haystack uses the old needle but cannot be rewritten
     */
    @Override
    public Optional<Cursor<T>> replace(final T oldNeedle, final T newNeedle, final T haystack) {
        // An empty usage set returns before doReplace runs, so doReplace is only called with at
        // least one usage.
        final Set<Usage> usages = find(oldNeedle, haystack);
        if (usages.isEmpty()) {
            return Optional.empty();
        }
        // Any exception from doReplace, checked or not, comes out as an IllegalStateException that
        // names the old needle and the haystack.
        try {
            return doReplace(oldNeedle, newNeedle, haystack, usages);
        } catch (final Exception e) {
            throw new IllegalStateException(String.format("Failed to replace '%s' in '%s'", oldNeedle, haystack), e);
        }
    }

    abstract Optional<Cursor<T>> doReplace(T oldNeedle, T newNeedle, T haystack, Set<Usage> usages) throws Exception;

    public abstract Set<Usage> find(T needle, T haystack);
}
