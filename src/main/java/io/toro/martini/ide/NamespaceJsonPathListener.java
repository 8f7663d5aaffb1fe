/*
 * Turns each JSON object matched during streaming parsing into a Namespace for subclasses. Objects
 * with an unrecognized type or no name are skipped. The rest go to onMatch along with the path of
 * their name property.
 */
package io.toro.martini.ide;

import java.util.Map;
import java.util.Objects;

import org.jsfr.json.ParsingContext;
import org.jsfr.json.TypedJsonPathListener;

public abstract class NamespaceJsonPathListener implements TypedJsonPathListener<Map<String, Object>> {

    private final String typeProperty;
    private final String nameProperty;

    public NamespaceJsonPathListener(String typeProperty, String nameProperty) {
        this.typeProperty = Objects.requireNonNull(typeProperty, "null typeProperty");
        this.nameProperty = Objects.requireNonNull(nameProperty, "null nameProperty");
    }

    @Override
    public final void onTypedValue(Map<String, Object> value, ParsingContext context) {
        // Both properties are cast to String, so a non-string value makes the cast throw.
        String type = (String) value.get(typeProperty);
        NamespaceType nt = NamespaceType.from(type);

        if (nt == NamespaceType.UNRECOGNIZED) {
            return;
        }

        String name = (String) value.get(nameProperty);

        if (name == null) {
            return;
        }

        // This path points at the name value itself, not at the enclosing object.
        String jsonPath = context.getJsonPath() + "." +  nameProperty;
        Namespace namespace = Namespace.create(name, nt);

        onMatch(namespace, jsonPath, context);
    }

    protected abstract void onMatch(Namespace namespace, String jsonPath, ParsingContext context);

}
