package io.toro.martini.ide;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * A use of a needle. A root usage has type {@code Path} and a file's path as location, and holds the usages in
 * that file; a leaf has the token type, the using line (or JSON path) as location, and a range.
 */
@AutoValue
public abstract class Usage {

    public abstract Class<?> type();

    public abstract String location();

    public abstract Range range();

    public abstract Set<Usage> usages();

    public static Usage create(final Class<?> type, final String location, final Range range) {
        return new AutoValue_Usage(type, location, range, ImmutableSet.of());
    }

    public static Usage create(final Class<?> type, final String location, final Set<Usage> usages) {
        return new AutoValue_Usage(type, location, Range.NONE, ImmutableSet.copyOf(usages));
    }
}
