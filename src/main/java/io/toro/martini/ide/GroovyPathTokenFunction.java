/*
 * Maps a Groovy class token to the path of its source file; any other token maps to null.
 */
package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

import java.nio.file.Path;
import java.util.function.Function;

final class GroovyPathTokenFunction implements Function<Token<?>, PathToken> {

	private final Function<String, Path> namespaceFunction;

	GroovyPathTokenFunction(final Function<String, Path> namespaceFunction) {
		this.namespaceFunction = requireNonNull(namespaceFunction, "null namespaceFunction");
	}

	@Override
	public PathToken apply(final Token<?> token) {
		if (!(token instanceof GroovyClassToken))  {
			return null;
		}
		// The token value must be a String class name; the function supplies the path without an
		// extension.
		Path path = namespaceFunction.apply((String)token.value());
		final String filename = path.getFileName().toString() + "." + IndexHandlerMetadata.GROOVY.getExtension();
		// If namespaceFunction returns dir/Foo, this yields dir/Foo plus "." and the Groovy
		// extension. The returned path must have a parent, or getParent gives null here.
		path = path.getParent().resolve(filename);
		return PathToken.of(path);
	}
}
