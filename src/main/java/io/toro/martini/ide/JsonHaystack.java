/*
 * Pairs a compiled JSON path with the parsed document it addresses, so a replace handler can read
 * or set the value there; in JsonFileRefactoringHandler all usages of one file share one context.
 */
package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

/**
 * A value of a parsed JSON file: its path and the document.
 */
final class JsonHaystack {

    private final JsonPath jsonPath;
    private final DocumentContext context;

    private JsonHaystack(final JsonPath jsonPath, final DocumentContext context) {
        this.jsonPath = requireNonNull(jsonPath, "jsonPath is null");
        this.context = requireNonNull(context, "context is null");
    }

    static JsonHaystack create(final JsonPath jsonPath, final DocumentContext context) {
        return new JsonHaystack(jsonPath, context);
    }

    JsonPath getJsonPath() {
        return jsonPath;
    }

    DocumentContext getContext() {
        return context;
    }
}
