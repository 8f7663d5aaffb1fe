package io.toro.martini.ide;

import java.util.Set;

/**
 * Finds the usages of a needle inside one haystack.
 */
interface UsageHandler<N, H> {

    Set<Usage> find(N needle, H haystack);
}
