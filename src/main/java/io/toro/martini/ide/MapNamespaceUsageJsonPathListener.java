/*
 * Turns each JSON object parsed as a map into a namespace match. The type property picks a
 * NamespaceType and the name property gives the name. onMatch receives both, along with the JSON
 * path of the name.
 */
package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

import java.util.Map;

import org.jsfr.json.ParsingContext;

public abstract class MapNamespaceUsageJsonPathListener extends NamespaceUsageJsonPathListener<Map<String, Object>> {

    private final String typeProperty;
    private final String nameProperty;

    public MapNamespaceUsageJsonPathListener(final String typeProperty, final String nameProperty) {
        this.typeProperty = requireNonNull(typeProperty, "null typeProperty");
        this.nameProperty = requireNonNull(nameProperty, "null nameProperty");
    }

    @Override
    public final void onTypedValue(final Map<String, Object> value, final ParsingContext context) {
        // A non-string type value fails this cast; a missing one maps to UNRECOGNIZED, and the
        // object is then ignored.
        final String type = (String) value.get(typeProperty);
        final NamespaceType nt = NamespaceType.from(type);
        if (nt == NamespaceType.UNRECOGNIZED) {
            return;
        }

        final String name = (String) value.get(nameProperty);
        if (name == null) {
            return;
        }

        // e.g. a context path of $.steps[0] with name property "name" is reported as
        // $.steps[0].name.
        String jsonPath = context.getJsonPath() + "." + nameProperty;
        final Namespace namespace = Namespace.create(name, nt);
        onMatch(namespace, jsonPath, context);
    }
}
