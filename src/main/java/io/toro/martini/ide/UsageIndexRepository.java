package io.toro.martini.ide;

import java.util.Set;

/**
 * Stores the usage indexes of needles. Saving an index replaces the needle's index of the same file.
 *
 * @param <T> the needle's type
 */
public interface UsageIndexRepository<T> {

    void save(T needle, UsageIndex usageIndex);

    Set<UsageIndex> find(T needle);

    void delete(T needle);
}
