package io.toro.martini.ide.example;

import io.toro.martini.ide.UsageIndex;
import io.toro.martini.ide.UsageIndexRepository;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A string-keyed usage index store in memory, as Martini hands one in: a needle's index of a file replaces the one
 * saved before for that file.
 */
public final class MemoryUsageIndexRepository implements UsageIndexRepository<String> {

  private final Map<String, Map<String, UsageIndex>> indexes = new LinkedHashMap<>();

  @Override
  public void save(String needle, UsageIndex usageIndex) {
    indexes.computeIfAbsent(needle, key -> new LinkedHashMap<>()).put(usageIndex.root().location(), usageIndex);
  }

  @Override
  public Set<UsageIndex> find(String needle) {
    return new LinkedHashSet<>(indexes.getOrDefault(needle, Collections.emptyMap()).values());
  }

  @Override
  public void delete(String needle) {
    indexes.remove(needle);
  }
}
