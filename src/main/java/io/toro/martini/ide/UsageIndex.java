package io.toro.martini.ide;

import com.google.auto.value.AutoValue;

/**
 * The usages of a needle in one file, and when that file was last modified.
 */
@AutoValue
public abstract class UsageIndex {

    public abstract long lastModified();

    public abstract Usage root();

    public static UsageIndex create(final long lastModified, final Usage root) {
        return new AutoValue_UsageIndex(lastModified, root);
    }
}
