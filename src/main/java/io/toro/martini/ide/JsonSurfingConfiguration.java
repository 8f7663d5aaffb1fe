package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

import org.jsfr.json.SurfingConfiguration;

/**
 * The surfing of one haystack: the configurers bind their listeners to its builder.
 */
final class JsonSurfingConfiguration<T> {

    private final T haystack;
    private final SurfingConfiguration.Builder builder;

    JsonSurfingConfiguration(final T haystack, final SurfingConfiguration.Builder builder) {
        this.haystack = requireNonNull(haystack, "haystack is null");
        this.builder = requireNonNull(builder, "builder is null");
    }

    T haystack() {
        return haystack;
    }

    SurfingConfiguration.Builder builder() {
        return builder;
    }
}
