/*
 * Maps a Flux service token to the path of its Flux file. The token's string value goes through
 * the namespace function, and the FLUX extension is appended to the last path element. Tokens of
 * any other type map to null.
 */
package io.toro.martini.ide;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Function;

final class FluxPathTokenFunction implements Function<Token<?>, PathToken> {
  private final Function<String, Path> namespaceFunction;

  FluxPathTokenFunction(Function<String, Path> namespaceFunction) {
    this.namespaceFunction = Objects.requireNonNull(namespaceFunction, "null namespaceFunction");
  }

  @Override
  public PathToken apply(Token<?> token) {
    if (!(token instanceof FluxServiceToken)) {
      return null;
    }

    Path path = namespaceFunction.apply((String) token.value());
    String filename = path.getFileName().toString() + "." + IndexHandlerMetadata.FLUX.getExtension();
    // Resolving against the parent keeps the directory and replaces only the file name with the
    // extended one.
    path = path.getParent().resolve(filename);
    return PathToken.of(path);
  }

}
