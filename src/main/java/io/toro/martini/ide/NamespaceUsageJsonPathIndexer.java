/*
 * After a JSON file is parsed, gathers the usages that listeners buffered in the parsing context,
 * grouped by the needle path they point to. It saves one UsageIndex per needle, holding the file's
 * location and last-modified time.
 */
package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

import com.google.common.collect.Multimap;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.function.BiConsumer;

import org.jsfr.json.ParsingContext;

public final class NamespaceUsageJsonPathIndexer implements BiConsumer<Path, ParsingContext> {

    private final UsageIndexRepository<Path> repository;

    public NamespaceUsageJsonPathIndexer(final UsageIndexRepository<Path> repository) {
        this.repository = requireNonNull(repository, "null repository");
    }

    @Override
    public void accept(final Path haystack, final ParsingContext context) {
        final Multimap<Path, Usage> buffer = NamespaceUsageJsonPathListener.getUsages(context);
        // With no buffered usages, nothing is saved for this file.
        if (buffer.isEmpty()) {
            return;
        }

        final String location = haystack.toString();
        final long lmt = Files.getLastModifiedTime(haystack);
        for (Map.Entry<Path, Collection<Usage>> entry : buffer.asMap().entrySet()) {
            // The LinkedHashSet keeps the buffer's order and drops duplicate usages.
            final Usage root = Usage.create(Path.class, location, new LinkedHashSet<>(entry.getValue()));
            repository.save(entry.getKey(), UsageIndex.create(lmt, root));
        }
    }
}
