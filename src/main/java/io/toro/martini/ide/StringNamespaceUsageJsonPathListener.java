/*
 * Turns each string value found at a JSON path into a namespace of the listener's fixed type and
 * passes it, with the current JSON path, to onMatch. The type string is converted again for every
 * value, and values are dropped when it maps to UNRECOGNIZED.
 */
package io.toro.martini.ide;

import java.util.Objects;

import org.jsfr.json.ParsingContext;

public abstract class StringNamespaceUsageJsonPathListener extends NamespaceUsageJsonPathListener<String> {

    private final String type;

    StringNamespaceUsageJsonPathListener(final String type) {
        this.type = Objects.requireNonNull(type, "null typeProperty");
    }

    @Override
    public void onTypedValue(final String value, final ParsingContext parsingContext) {
        final NamespaceType namespaceType = NamespaceType.from(type);
        if (namespaceType == NamespaceType.UNRECOGNIZED) {
            return;
        }

        final Namespace namespace = Namespace.create(value, namespaceType);
        onMatch(namespace, parsingContext.getJsonPath(), parsingContext);

    }
}
