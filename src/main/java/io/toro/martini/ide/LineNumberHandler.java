/*
 * Contract for reading a value's line number and for incrementing it, each returning an int.
 */
package io.toro.martini.ide;

interface LineNumberHandler<T> {

    int getLineNumber(T value);

    int incrementLineNumber(T value);
}
