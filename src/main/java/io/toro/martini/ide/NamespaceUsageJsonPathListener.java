/*
 * Base for JSON path listeners that report namespace matches through onMatch. getUsages keeps one
 * usage buffer per parsing context, created on first request and stored under a fixed key.
 * Listeners and the indexer working on the same context therefore share that buffer.
 */
package io.toro.martini.ide;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.nio.file.Path;

import org.jsfr.json.ParsingContext;
import org.jsfr.json.TypedJsonPathListener;

public abstract class NamespaceUsageJsonPathListener<T> implements TypedJsonPathListener<T> {

    private static final String KEY_USAGES = "__usages";

    static Multimap<Path, Usage> getUsages(final ParsingContext context) {
        Multimap<Path, Usage> usages = context.load(KEY_USAGES, Multimap.class);
        if (usages == null) {
            usages = LinkedHashMultimap.create();
            context.save(KEY_USAGES, usages);
        }
        return usages;
    }

    protected abstract void onMatch(Namespace namespace, String jsonPath, ParsingContext context);
}
