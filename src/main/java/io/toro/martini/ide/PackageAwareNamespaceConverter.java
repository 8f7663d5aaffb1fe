package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

import com.google.common.base.Converter;

import java.nio.file.Path;

import org.apache.commons.io.FilenameUtils;

/**
 * A {@link NamespaceConverter} for files: the namespace of {@code baseDir/com/foo/Bar.groovy} is its package and
 * name, {@code com.foo.Bar}, without the file's extension.
 */
public final class PackageAwareNamespaceConverter extends Converter<String, Path> {

    private final NamespaceConverter converter;

    public PackageAwareNamespaceConverter(final NamespaceConverter converter) {
        this.converter = requireNonNull(converter, "converter is null");
    }

    @Override
    protected Path doForward(final String namespace) {
        return converter.convert(namespace);
    }

    @Override
    protected String doBackward(final Path path) {
        final String name = FilenameUtils.removeExtension(path.getFileName().toString());
        return converter.reverse().convert(path.resolveSibling(name));
    }
}
