/*
 * Pairs each namespace kind with the JSON property that holds its name, e.g. GLOOP_SERVICE with
 * "name"; the type text, extension and token class are all read through the wrapped NamespaceType.
 */
package io.toro.martini.ide;

enum IndexHandlerMetadata {
    FLUX(NamespaceType.FLUX, "namespace"),
    GLOOP_MODEL(NamespaceType.GLOOP_MODEL, "reference"),
    GLOOP_SERVICE(NamespaceType.GLOOP_SERVICE, "name"),
    GLOOP_TEMPLATE(NamespaceType.GLOOP_TEMPLATE, "templateName"),
    GROOVY(NamespaceType.GROOVY, "className")
    ;

    /**
     * The property whose value carries the namespace in that kind's JSON.
     */
    private final String propertyName;
    private final NamespaceType type;

    IndexHandlerMetadata(NamespaceType type, String propertyName) {
        this.type = type;
        this.propertyName = propertyName;
    }

    public String getType() {
        return type.getText();
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getExtension() {
        return type.getExtension();
    }

    public Class<? extends ValueToken<String>> getTokenClass() {
        return type.getTokenClass();
    }
}
