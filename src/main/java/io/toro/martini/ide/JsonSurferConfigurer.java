package io.toro.martini.ide;

/**
 * Lets a caller bind its own listeners to the surfer builder of one file.
 */
interface JsonSurferConfigurer<T> {

    void configure(JsonSurfingConfiguration<T> surfingConfiguration);
}
