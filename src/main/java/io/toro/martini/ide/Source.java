package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

/**
 * A piece of a rewritten haystack (a line, a JSON value) and its type.
 */
final class Source<T> {

    private final T needle;
    private final Class<T> type;

    private Source(final T needle, final Class<T> type) {
        this.needle = requireNonNull(needle, "needle is null");
        this.type = requireNonNull(type, "type is null");
    }

    static <T> Source<T> create(final T needle, final Class<T> type) {
        return new Source<>(needle, type);
    }

    T needle() {
        return needle;
    }

    Class<T> type() {
        return type;
    }
}
