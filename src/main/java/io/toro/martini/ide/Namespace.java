/*
 * Immutable pair of a name and its NamespaceType; toString builds a key from the token class's
 * simple name, e.g. GROOVY with a.B gives GroovyClassToken[a.B].
 */
package io.toro.martini.ide;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class Namespace {

    public abstract String name();

    public abstract NamespaceType type();

    public static Namespace create(final String name, final NamespaceType type) {
        return new AutoValue_Namespace(name, type);
    }

    @Override
    public String toString() {
        return String.format("%s[%s]", type().getTokenClass().getSimpleName(), name());
    }
}
