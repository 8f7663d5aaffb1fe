package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

import com.google.common.collect.Multimap;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexes the files of one extension: for each needle that a file uses, one root usage of that file is saved.
 */
abstract class FileIndexHandler implements Consumer<Path> {

    final Logger logger = LoggerFactory.getLogger(getClass());
    private final UsageIndexRepository<Path> repository;
    private final String extension;

    FileIndexHandler(final UsageIndexRepository<Path> repository, final String extension) {
        this.repository = requireNonNull(repository, "repository is null");
        this.extension = requireNonNull(extension, "extension is null");
    }

    @Override
    public void accept(final Path haystack) {
        if (!FilenameUtils.isExtension(haystack.toString(), extension)) {
            return;
        }
        final long lastModified = Files.getLastModifiedTime(haystack);
        usages(haystack).asMap().forEach((needle, usages) -> {
            // one usage a line, in line order: the file is rewritten line by line along them
            final Map<Integer, Usage> lines = new TreeMap<>();
            usages.forEach(usage -> lines.putIfAbsent(usage.range().line(), usage));
            final Usage root = Usage.create(Path.class, haystack.toString(), new LinkedHashSet<>(lines.values()));
            repository.save(needle, UsageIndex.create(lastModified, root));
        });
    }

    /**
     * @return the needles that the haystack uses, each with its usages
     */
    protected abstract Multimap<Path, Usage> usages(Path haystack);
}
