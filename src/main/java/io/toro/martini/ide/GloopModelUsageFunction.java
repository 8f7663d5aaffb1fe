/*
 * Removes the "$.name" self-reference entry from the usages of a model file and leaves all other
 * haystacks unchanged.
 */
package io.toro.martini.ide;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

public final class GloopModelUsageFunction implements UsageFunction<String> {

    private static final FileExtension FILE_EXTENSION = FileExtension.GLOOP_MODEL;

    /**
     * True only for path-typed usages whose location carries the model extension and that hold at
     * least one nested usage.
     */
    public boolean supports(Usage usage) {
        if (Path.class.isAssignableFrom(usage.type())) {
            return UsageUtils.getFileExtension(usage.location())
                    .map(extension -> FILE_EXTENSION.getFileExtension().equals(extension) && !usage.usages().isEmpty())
                    .orElse(false);
        }
        return false;
    }

    @Override
    public Usage apply(String needle, Usage haystack) {
        Set<Usage> usages = haystack.usages();
        // Returns null when the only usages were "$.name", which drops the file from the result
        // instead of returning an empty usage.
        if (supports(haystack) && !usages.isEmpty()) {
            Set<Usage> filteredUsages = new HashSet<>();
            for (Usage usage : usages) {
                if (usage.location().equals("$.name")) {
                    continue;
                }
                filteredUsages.add(usage);
            }
            if (!filteredUsages.isEmpty()) {
                return Usage.create(haystack.type(), haystack.location(), filteredUsages);
            }
            return null;
        }
        return haystack;
    }
}
