package io.toro.martini.ide;

/**
 * Token holding a gloop template reference, resolved to a path with the template extension.
 */
public final class GloopTemplateToken extends ValueToken<String> {

    private GloopTemplateToken(String value) {
        super(value);
    }

    public static GloopTemplateToken of(String value) {
        return new GloopTemplateToken(value);
    }

    @Override
    public String toString() {
        return "GloopTemplateRef[" + value() + "]";
    }
}
