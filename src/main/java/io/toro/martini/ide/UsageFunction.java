package io.toro.martini.ide;

/**
 * Filters the usages found of a needle.
 *
 * @param <T> the needle's type
 */
public interface UsageFunction<T> {

    /**
     * The result can be null when nothing is kept. In the tests, a class's own file gives null.
     */
    Usage apply(T needle, Usage haystack);
}
