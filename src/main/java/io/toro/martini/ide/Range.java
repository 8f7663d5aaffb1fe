package io.toro.martini.ide;

import com.google.auto.value.AutoValue;

/**
 * Where a usage stands in its file: the line (1-based) and the columns.
 */
@AutoValue
public abstract class Range {

    public static final Range NONE = create(-1, -1, -1);

    public abstract int line();

    public abstract int columnStart();

    public abstract int columnEnd();

    public static Range create(final int line, final int columnStart, final int columnEnd) {
        return new AutoValue_Range(line, columnStart, columnEnd);
    }
}
