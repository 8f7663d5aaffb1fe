/*
 * Writes a line-based cursor back to its file, replacing the whole content with the cursor's lines
 * in order.
 */
package io.toro.martini.ide;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Path;

/**
 * Writes the lines of a {@link Line} cursor as the haystack's new content.
 */
final class RewritingFileWriteHandler extends FileWriteHandler<Line> {

    @Override
    public boolean supports(final Cursor<Path> cursor) {
        return Line.class.equals(cursor.type());
    }

    @Override
    void write(final Cursor<Path> cursor, final Path temporaryFile) throws IOException {
        try (final BufferedWriter writer = java.nio.file.Files.newBufferedWriter(cursor.haystack())) {
            for (final Source<Line> source : getSources(cursor)) {
                writer.write(source.needle().content);
                // The platform separator ends every line, including the last, whatever separators
                // the file used before.
                writer.write(System.lineSeparator());
            }
        }
    }
}
