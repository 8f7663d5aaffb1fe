package io.toro.martini.ide;

/**
 * Token holding a Groovy class name reference.
 */
public final class GroovyClassToken extends ValueToken<String> {

    private GroovyClassToken(String value) {
        super(value);
    }

    public static GroovyClassToken of(String value) {
        return new GroovyClassToken(value);
    }

    @Override
    public String toString() {
        return "GroovyClassRef[" + value() + "]";
    }
}
