package io.toro.martini.ide;

/**
 * Token holding a gloop service reference, resolved to a path with the service extension.
 */
public final class GloopServiceToken extends ValueToken<String> {

    private GloopServiceToken(String value) {
        super(value);
    }

    public static GloopServiceToken of(String value) {
        return new GloopServiceToken(value);
    }

    @Override
    public String toString() {
        return "GloopServiceRef[" + value() + "]";
    }
}
