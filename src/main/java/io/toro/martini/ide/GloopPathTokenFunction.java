/*
 * Turns a model, service or template token into the file path for its namespace. The namespace
 * function's path gets that kind's extension added to its last element; any other token type
 * yields null.
 */
package io.toro.martini.ide;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Function;

final class GloopPathTokenFunction implements Function<Token<?>, PathToken> {

    private final Function<String, Path> namespaceFunction;

    GloopPathTokenFunction(Function<String, Path> namespaceFunction) {
        this.namespaceFunction = Objects.requireNonNull(namespaceFunction, "null namespaceFunction");
    }

    @Override
    public PathToken apply(Token<?> token) {
        String ext = null;
        if (token instanceof GloopModelToken) {
            ext = FileExtension.GLOOP_MODEL.getFileExtension();
        } else if (token instanceof GloopServiceToken) {
            ext = FileExtension.GLOOP_SERVICE.getFileExtension();
        } else if (token instanceof GloopTemplateToken) {
            ext = FileExtension.GLOOP_TEMPLATE.getFileExtension();
        } else {
            return null;
        }
        // Example: if the namespace maps to "dir/Foo", the result is "dir/Foo.<ext>". This
        // requires the mapped path to have a parent.
        Path path = namespaceFunction.apply((String) token.value());
        String filename = path.getFileName().toString() + "." + ext;
        path = path.getParent().resolve(filename);
        return PathToken.of(path);
    }
}
