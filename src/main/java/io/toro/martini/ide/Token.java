package io.toro.martini.ide;

/**
 * Names a thing that code uses: a class, a service, a model, a template or a file.
 *
 * @param <T> the type of the value that names it
 */
public interface Token<T> {

    Class<? extends T> type();

    T value();
}
