package io.toro.martini.ide;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;

/**
 * Writes a rewritten haystack back to its file.
 *
 * @param <S> the type of the cursor's sources
 */
abstract class FileWriteHandler<S> {

    public abstract boolean supports(Cursor<Path> cursor);

    /**
     * @param temporaryFile a copy of the haystack as it was before this write
     */
    abstract void write(Cursor<Path> cursor, Path temporaryFile) throws Exception;

    @SuppressWarnings("unchecked")
    Set<Source<S>> getSources(final Cursor<Path> cursor) {
        return (Set<Source<S>>) cursor.sources();
    }

    public void write(final Cursor<Path> cursor) throws IOException {
        final Path temporaryFile = java.nio.file.Files.createTempFile("refactoring", ".tmp");
        try {
            java.nio.file.Files.copy(cursor.haystack(), temporaryFile, StandardCopyOption.REPLACE_EXISTING);
            write(cursor, temporaryFile);
        } catch (final IOException e) {
            throw e;
        } catch (final Exception e) {
            throw new IOException("Failed to write '" + cursor.haystack() + "'", e);
        } finally {
            java.nio.file.Files.deleteIfExists(temporaryFile);
        }
    }
}
