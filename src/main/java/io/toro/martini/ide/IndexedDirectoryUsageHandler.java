/*
 * Answers a usage query from the stored index instead of reading the file: among every index saved
 * for the needle, it takes the first whose root location equals the haystack path and returns that
 * root's child usages.
 */
package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;

/**
 * Finds the usages of a needle in a file from the usage index.
 */
final class IndexedDirectoryUsageHandler implements UsageHandler<Path, Path> {

    private final UsageIndexRepository<Path> repository;

    IndexedDirectoryUsageHandler(final UsageIndexRepository<Path> repository) {
        this.repository = requireNonNull(repository, "repository is null");
    }

    @Override
    public Set<Usage> find(final Path needle, final Path haystack) {
        // Paths are compared as text, so a relative and an absolute path to one file do not match,
        // and no match yields an empty set.
        final String location = haystack.toString();
        return repository.find(needle).stream()
                .map(UsageIndex::root)
                .filter(root -> root.location().equals(location))
                .findFirst()
                .map(Usage::usages)
                .orElse(Collections.emptySet());
    }
}
