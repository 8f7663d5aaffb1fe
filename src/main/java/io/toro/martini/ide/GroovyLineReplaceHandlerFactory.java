/*
 * Builds the line replace handler used for Groovy refactoring. A namespace-aware handler is
 * created from the path-to-name converter, and a fixed set of handlers is registered on it. These
 * cover parameters, constructors, variable declarations, text enclosed in angle brackets or
 * parentheses, several regex patterns, and one handler for each class keyword. Each call to create
 * returns a new, independent handler.
 */
package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

import com.google.common.base.Converter;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

final class GroovyLineReplaceHandlerFactory {

	/**
	 * Each keyword gets its own ClassIdentifierReplaceHandler, which covers declarations such as
	 * "class Foo extends Bar implements Baz".
	 */
	private static final Set<String> CLASS_IDENTIFIERS = ImmutableSet.of("class", "interface", "enum", "trait", "extends", "implements");
	/**
	 * Matches a word character, whitespace, then another word character, as in "String name", so
	 * only parentheses that hold typed parameters are handled.
	 */
	private static final Predicate<String> PARAMETERS = s -> Pattern.compile("[\\w\\d.]\\s+[\\w\\d.]").matcher(s).find();
	private final Converter<Path, String> converter;

	GroovyLineReplaceHandlerFactory(final Converter<Path, String> converter) {
		this.converter = requireNonNull(converter, "converter is null");
	}

	public ReplaceHandler<Path, Line, Line> create() {
		final NamespaceLineReplaceHandler replaceHandler = new NamespaceLineReplaceHandler(converter);
		replaceHandler.register(new ParameterReplaceHandler());
		replaceHandler.register(new ConstructorReplaceHandler());
		replaceHandler.register(new VariableDeclarationReplaceHandler());
		replaceHandler.register(new EnclosedStringReplaceHandler('<', '>'));
		replaceHandler.register(new EnclosedStringReplaceHandler('(', ')', PARAMETERS));
		// Matches a non-word character, the %s slot, a dot and word characters, like a qualified
		// member access; matches whose text holds a reserved word are rejected.
		replaceHandler.register(new PatternStringReplaceHandler("[^\\w\\d]%s\\.[\\w\\d]+", match -> StringReplaceHandler.HAS_RESERVED_WORD.negate().test(match.text())));
		replaceHandler.register(new PatternStringReplaceHandler("new\\s+%s"));
		replaceHandler.register(new PatternStringReplaceHandler("@%s"));
		// Covers the %s slot appearing anywhere inside a single- or double-quoted string on the
		// line.
		replaceHandler.register(new PatternStringReplaceHandler("(\"|').*%s.*(\"|')"));
		CLASS_IDENTIFIERS.forEach(identifier -> replaceHandler.register(new ClassIdentifierReplaceHandler(identifier)));
		return replaceHandler;
	}
}
