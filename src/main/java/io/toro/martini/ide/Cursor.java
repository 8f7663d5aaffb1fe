package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

import java.util.Set;

/**
 * The rewritten pieces of a haystack, for a {@link FileWriteHandler} to write.
 */
final class Cursor<T> {

    private final T haystack;
    private final Set<? extends Source<?>> sources;

    private Cursor(final T haystack, final Set<? extends Source<?>> sources) {
        this.haystack = requireNonNull(haystack, "haystack is null");
        this.sources = requireNonNull(sources, "sources is null");
    }

    static <T, S> Cursor<T> create(final T haystack, final Set<Source<S>> sources) {
        return new Cursor<>(haystack, sources);
    }

    T haystack() {
        return haystack;
    }

    Set<? extends Source<?>> sources() {
        return sources;
    }

    /**
     * @return the type of the sources, or {@code null} when there are none
     */
    Class<?> type() {
        return sources.stream().findFirst().map(Source::type).orElse(null);
    }
}
