/*
 * Wraps a model namespace string as its own token type, so other code can tell model references
 * apart by class.
 */
package io.toro.martini.ide;

public final class GloopModelToken extends ValueToken<String> {

    private GloopModelToken(String value) {
        super(value);
    }

    public static GloopModelToken of(String value) {
        return new GloopModelToken(value);
    }

    @Override
    public String toString() {
        return "GloopModelRef[" + value() + "]";
    }
}
