/*
 * Callback that the refactoring service runs on a haystack path before that path's index entry and
 * file are removed.
 */
package io.toro.martini.ide;

interface DeleteHandler<T> {

    void delete(T haystack);
}
