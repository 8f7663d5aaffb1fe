/*
 * Each namespace kind ties together three things: the text that names it in a JSON type property,
 * its file extension, and the token class used in usage keys. from matches that text ignoring
 * case, while fromExtension matches the extension exactly. Both fall back to UNRECOGNIZED on null
 * or when nothing matches.
 */
package io.toro.martini.ide;

public enum NamespaceType {

    FLUX("invokeFlux", FileExtension.FLUX, FluxServiceToken.class),
    GLOOP_MODEL("model", FileExtension.GLOOP_MODEL, GloopModelToken.class),
    GLOOP_SERVICE("invokeGloop", FileExtension.GLOOP_SERVICE, GloopServiceToken.class),
    GLOOP_TEMPLATE("invokeTemplate", FileExtension.GLOOP_TEMPLATE, GloopTemplateToken.class),
    GROOVY("invokeCode", FileExtension.GROOVY, GroovyClassToken.class),
    /**
     * UNRECOGNIZED carries no token class.
     */
    UNRECOGNIZED("unrecognized", FileExtension.UNRECOGNIZED, null);

    private String text;
    private FileExtension extension;
    private Class<? extends ValueToken<String>> tokenClass;

    NamespaceType(final String text,
                  final FileExtension extension,
                  final Class<? extends ValueToken<String>> tokenClass) {
        this.text = text;
        this.extension = extension;
        this.tokenClass = tokenClass;
    }

    public String getText() {
        return text;
    }

    public String getExtension() {
        return extension.getFileExtension();
    }

    public Class<? extends ValueToken<String>> getTokenClass() {
        return tokenClass;
    }

    public static NamespaceType from(final String text) {
        if (text == null) {
            return UNRECOGNIZED;
        }

        for (NamespaceType t : values()) {
            // e.g. "InvokeGloop" finds GLOOP_SERVICE.
            if (t.text.equalsIgnoreCase(text)) {
                return t;
            }
        }
        return UNRECOGNIZED;
    }

    public static NamespaceType fromExtension(final String extension) {
        if (extension == null) {
            return UNRECOGNIZED;
        }

        for (NamespaceType type : NamespaceType.values()) {
            // Case matters here, unlike in from.
            if (type.getExtension().equals(extension)) {
                return type;
            }
        }
        return UNRECOGNIZED;
    }
}
