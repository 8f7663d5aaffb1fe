/*
 * Writes edited JSON values back to disk. write parses a temporary file and copies each source's
 * value at its JsonPath, taken from the source's own edited context, into that parsed document. It
 * then pretty-prints the whole document into the cursor's haystack path. Sources without a needle,
 * path, context or value are skipped, so those paths keep what the temporary file held.
 */
package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import groovy.json.JsonOutput;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

final class JsonFileWriteHandler extends FileWriteHandler<JsonHaystack> {

    // this is unmodifiable and thread-safe
    private final ObjectWriter objectWriter;

    public JsonFileWriteHandler() {
        this(new ObjectMapper().writer());
    }

    public JsonFileWriteHandler(final ObjectWriter objectWriter) {
        this.objectWriter = requireNonNull(objectWriter, "null object writer");
    }

    @Override
    public boolean supports(final Cursor<Path> cursor) {
        // Only cursors whose type is exactly JsonHaystack are accepted.
        return JsonHaystack.class.equals(cursor.type());
    }

    @Override
    void write(final Cursor<Path> cursor, final Path temporaryFile) throws Exception {
        // The temporary file is read while the haystack path is written, and this input stream
        // closes only after the write finishes.
        try (final InputStream src = Files.newInputStream(temporaryFile)) {
            final DocumentContext context = JsonPath.parse(src);
            if (context == null) {
                return;
            }

            for (Source<JsonHaystack> source : getSources(cursor)) {
                final JsonHaystack line = source.needle();
                if (line == null) {
                    continue;
                }

                final JsonPath jsonPath = line.getJsonPath();
                final DocumentContext lineContext = line.getContext();
                if (jsonPath == null || lineContext == null) {
                    continue;
                }

                // The value comes from the needle's edited context, not from the parsed file.
                final Object newValue = lineContext.read(jsonPath);
                if (newValue == null) {
                    continue;
                }

                context.set(jsonPath, newValue);
            }

            writeToFile(context.json(), cursor.haystack());
        }
    }

    private void writeToFile(final Object content, final Path path) throws IOException {
        try (final BufferedWriter os = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            // The writer serializes the document and prettyPrint then reindents that string; the
            // file is written as UTF-8 and its earlier content is replaced.
            os.write(JsonOutput.prettyPrint(objectWriter.writeValueAsString(content)));
        }
    }
}
