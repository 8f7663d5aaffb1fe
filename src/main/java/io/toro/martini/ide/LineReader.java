package io.toro.martini.ide;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads a text line by line, numbering the lines from 1. It can go back over the line read since its mark.
 */
final class LineReader implements Closeable {

    private final BufferedReader reader;
    private int number;
    private Line last;
    private Line marked;
    private Line pushedBack;

    LineReader(final Reader reader) {
        this.reader = new BufferedReader(reader);
    }

    /**
     * @return the next line, or {@code null} at the end of the text
     */
    Line nextLine() throws IOException {
        Line line = pushedBack;
        pushedBack = null;
        if (line == null) {
            final String content = reader.readLine();
            if (content == null) {
                return null;
            }
            line = Line.create(++number, content);
        }
        last = line;
        return line;
    }

    /**
     * Marks the current position; the argument is kept for the {@link Reader} form: one line can be read back.
     */
    void mark(final int readAheadLimit) {
        marked = last;
    }

    /**
     * Goes back to the mark: the line read since then is read again.
     */
    void reset() {
        if (last != marked) {
            pushedBack = last;
            last = marked;
        }
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
