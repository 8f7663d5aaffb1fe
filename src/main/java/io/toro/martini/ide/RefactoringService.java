package io.toro.martini.ide;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

/**
 * Indexes Martini code and refactors it: when a class, service, model, template or Flux service is renamed,
 * moved or deleted, every file that uses it follows.
 */
public interface RefactoringService {

    /**
     * Records the usages found in a file, or in every file of a directory.
     */
    void index(Path path) throws IOException;

    /**
     * @return one root usage for each file that uses the needle, holding the usages in that file
     */
    Set<Usage> find(Token<?> needle);

    /**
     * Renames or moves a needle: every file that uses it is rewritten, then its own file moves.
     *
     * @throws IllegalStateException when a file that uses it cannot be rewritten; then no file has changed
     */
    void replace(Token<?> oldNeedle, Token<?> newNeedle) throws IOException;

    /**
     * Deletes a needle's file, what was compiled from it and its index.
     */
    void delete(Token<?> needle) throws IOException;
}
