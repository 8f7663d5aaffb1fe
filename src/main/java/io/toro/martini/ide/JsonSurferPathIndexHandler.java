/*
 * Indexes one JSON file per call in a single streaming pass. Configurers are registered with a
 * path predicate and indexers without one. accept builds a fresh configuration, lets each
 * configurer whose predicate matches bind its listeners, then binds the root path so every indexer
 * receives the file and the parsing context. A file no predicate matches is never opened, and a
 * file that cannot be read is logged and skipped.
 */
package io.toro.martini.ide;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.Reader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jsfr.json.JsonPathListener;
import org.jsfr.json.JsonSurferJackson;
import org.jsfr.json.ParsingContext;
import org.jsfr.json.SurfingConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexes JSON files: surfs a file with the configurers registered for it, then hands the file and the parsing
 * context to the indexers.
 */
final class JsonSurferPathIndexHandler implements Consumer<Path> {

    private static final Logger logger = LoggerFactory.getLogger(JsonSurferPathIndexHandler.class);
    private final List<BiConsumer<Path, ParsingContext>> indexers = new ArrayList<>();
    /**
     * A linked multimap keeps registration order and allows several configurers per predicate, so
     * matching configurers run in the order they were registered.
     */
    private final ListMultimap<Predicate<Path>, JsonSurferConfigurer<Path>> configurers = LinkedListMultimap.create();

    void register(final BiConsumer<Path, ParsingContext> indexer) {
        indexers.add(indexer);
    }

    void register(final Predicate<Path> predicate, final JsonSurferConfigurer<Path> configurer) {
        configurers.put(predicate, configurer);
    }

    @Override
    public void accept(final Path haystack) {
        final SurfingConfiguration.Builder builder = JsonSurferJackson.INSTANCE.configBuilder();
        final JsonSurfingConfiguration<Path> configuration = new JsonSurfingConfiguration<>(haystack, builder);
        boolean accepted = false;
        // Every matching entry is applied, not only the first, unlike the dispatch in
        // MappedFileRefactoringHandler.
        for (final Map.Entry<Predicate<Path>, JsonSurferConfigurer<Path>> entry : configurers.entries()) {
            if (entry.getKey().test(haystack)) {
                entry.getValue().configure(configuration);
                accepted = true;
            }
        }
        if (!accepted) {
            return;
        }
        // the whole document completes last, when every other binding has fired
        builder.bind("$", (JsonPathListener) (value, context) -> indexers.forEach(indexer -> indexer.accept(haystack, context)));
        try (final Reader reader = java.nio.file.Files.newBufferedReader(haystack)) {
            builder.buildAndSurf(reader);
        } catch (final Exception e) {
            logger.warn("Skipping indexing of '{}': it cannot be read", haystack, e);
        }
    }
}
