/*
 * Immutable value holding a matched text with its start and end offsets, built by create.
 */
package io.toro.martini.ide;

import com.google.auto.value.AutoValue;

@AutoValue
abstract class Match {

    abstract String text();

    abstract int start();

    abstract int end();

    static Match create(final String text, final int start, final int end) {
        return new AutoValue_Match(text, start, end);
    }
}
