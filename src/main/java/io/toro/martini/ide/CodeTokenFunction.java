/*
 * Resolves a token to a path token. Path-typed tokens pass through as they are. Namespace-valued
 * tokens of the listed Gloop, Flux and Groovy kinds are mapped to a path and given the file
 * extension for their kind.
 */
package io.toro.martini.ide;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Function;

final class CodeTokenFunction implements Function<Token<?>, PathToken> {

  private final Function<String, Path> namespace;

  CodeTokenFunction(Function<String, Path> namespace) {
    this.namespace = Objects.requireNonNull(namespace, "null namespace");
  }

  @Override
  public PathToken apply(Token<?> token) {
    if (Path.class.isAssignableFrom(token.type())) {
      return PathToken.of((Path) token.value());
    }

    String ext = null;

    if (token instanceof GloopModelToken) {
      ext = FileExtension.GLOOP_MODEL.getFileExtension();
    } else if (token instanceof GloopServiceToken) {
      ext = FileExtension.GLOOP_SERVICE.getFileExtension();
    } else if (token instanceof GloopTemplateToken) {
      ext = FileExtension.GLOOP_TEMPLATE.getFileExtension();
    } else if (token instanceof FluxServiceToken) {
      ext = FileExtension.FLUX.getFileExtension();
    } else if (token instanceof GroovyClassToken) {
      ext = FileExtension.GROOVY.getFileExtension();
    } else {
      // Any other token kind has no file mapping and yields null.
      return null;
    }

    // The value is cast to String, so each of the listed token kinds must carry a namespace
    // string.
    Path path = namespace.apply((String) token.value());
    String filename = path.getFileName().toString() + "." + ext;

    // The extension is appended to the last name element and resolved in the same directory; e.g.
    // a namespace mapped to dir/Foo with extension groovy becomes dir/Foo.groovy.
    path = path.getParent().resolve(filename);

    return PathToken.of(path);
  }
}
