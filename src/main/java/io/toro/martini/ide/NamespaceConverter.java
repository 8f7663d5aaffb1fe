package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

import com.google.common.base.Converter;

import java.io.File;
import java.nio.file.Path;

/**
 * Converts a namespace ({@code com.foo.Bar}) to its path under the base directory ({@code baseDir/com/foo/Bar}),
 * and a path under the base directory back to its namespace.
 */
public final class NamespaceConverter extends Converter<String, Path> {

    private final Path baseDir;

    public NamespaceConverter(final Path baseDir) {
        this.baseDir = requireNonNull(baseDir, "baseDir is null");
    }

    @Override
    protected Path doForward(final String namespace) {
        return baseDir.resolve(namespace.replace('.', File.separatorChar));
    }

    @Override
    protected String doBackward(final Path path) {
        return baseDir.relativize(path).toString().replace(File.separatorChar, '.');
    }
}
