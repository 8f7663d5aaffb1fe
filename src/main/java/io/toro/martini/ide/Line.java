/*
 * One line of text with its number; LineReader numbers lines from 1, and RewritingFileWriteHandler
 * writes back only the content.
 */
package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

/**
 * A line of a file, numbered from 1.
 */
final class Line {

    final int number;
    final String content;

    Line(final int number, final String content) {
        this.number = number;
        this.content = requireNonNull(content, "content is null");
    }

    static Line create(final int number, final String content) {
        return new Line(number, content);
    }
}
