package io.toro.martini.ide;

import java.util.Optional;

/**
 * One rewrite step: returns the changed haystack, or empty when it changes nothing.
 */
interface ReplaceHandler<N, H, R> {

    Optional<R> replace(N oldNeedle, N newNeedle, H haystack);
}
