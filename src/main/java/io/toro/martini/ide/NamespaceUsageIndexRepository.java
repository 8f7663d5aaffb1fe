/*
 * Lets usage indexes be stored and looked up by file path, on top of a repository keyed by
 * strings. Each path becomes the string form of a Namespace, built from the converter's namespace
 * and the type its extension maps to. A path with an unrecognized extension yields no key, so save
 * and delete do nothing and find returns an empty set. The filter applies to save only.
 */
package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

import com.google.common.base.Converter;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

public final class NamespaceUsageIndexRepository implements UsageIndexRepository<Path> {

    private final UsageIndexRepository<String> repository;
    private final Converter<Path, String> converter;
    private Predicate<Path> filter;

    public NamespaceUsageIndexRepository(final UsageIndexRepository<String> repository,
                                         final Converter<Path, String> converter) {
        this.repository = requireNonNull(repository, "repository is null");
        this.converter = requireNonNull(converter, "converter is null");
        // The default filter rejects no path.
        this.filter = p -> false;
    }

    /**
     * Returning true for a path stops save from storing it; find and delete are unaffected.
     */
    public void setFilter(final Predicate<Path> filter) {
        this.filter = filter;
    }

    @Override
    public void save(final Path needle, final UsageIndex usageIndex) {
        if (filter.test(needle)) {
            return;
        }

        final String key = convert(needle);
        if (key != null) {
            repository.save(key, usageIndex);
        }
    }

    @Override
    public Set<UsageIndex> find(final Path needle) {
        final String key = convert(needle);
        if (key != null) {
            return repository.find(key);
        }
        return Collections.emptySet();
    }

    @Override
    public void delete(final Path needle) {
        final String key = convert(needle);
        if (key != null) {
            repository.delete(key);
        }
    }

    private String convert(final Path path) {
        final String fileExtension = com.google.common.io.Files.getFileExtension(path.toString());
        final String namespace = converter.convert(path);
        NamespaceType namespaceType = NamespaceType.fromExtension(fileExtension);
        if (!NamespaceType.UNRECOGNIZED.equals(namespaceType)) {
            // e.g. an extension that maps to GROOVY with namespace a.B gives the key
            // GroovyClassToken[a.B].
            return Namespace.create(namespace, namespaceType).toString();
        }
        return null; // represents an error and hence no action will be taken for the input key
    }
}
