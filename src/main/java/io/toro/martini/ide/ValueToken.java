/*
 * A base token that wraps a non-null value and reports the value's runtime class as its type, so a
 * subclass of the declared type is reported as that subclass.
 */
package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

public abstract class ValueToken<T> implements Token<T> {

    private final T value;

    protected ValueToken(T value) {
        this.value = requireNonNull(value, "value is null");
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<? extends T> type() {
        return (Class<? extends T>) value.getClass();
    }

    @Override
    public T value() {
        return value;
    }
}
