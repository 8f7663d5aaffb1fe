/*
 * A token whose value is a file path; its type is the path's runtime class, and toString prints
 * PathRef[path].
 */
package io.toro.martini.ide;

import java.nio.file.Path;

public final class PathToken extends ValueToken<Path> {

    private PathToken(Path value) {
        super(value);
    }

    public static PathToken of(Path value) {
        return new PathToken(value);
    }

    @Override
    public String toString() {
        return "PathRef[" + value() + "]";
    }
}
