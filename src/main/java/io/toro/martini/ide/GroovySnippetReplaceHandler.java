/*
 * Rewrites Groovy snippets stored inside JSON documents when a class moves. The string at the
 * haystack's JSON path is parsed, then run through the shared line-by-line replacement with only
 * an import handler and usages ignored, so every line is offered to the line replace handler. The
 * result is written back at the same path. Trailing line separators are adjusted so the snippet's
 * final newline state matches the original.
 */
package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Converter;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import io.toro.martini.GroovyCompilerEngine;
import io.toro.martini.ReadOnlyModuleNode;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class GroovySnippetReplaceHandler extends GroovyReplaceHandler<JsonHaystack> {

	private final Logger logger = LoggerFactory.getLogger(GroovySnippetReplaceHandler.class);
	private final GroovyCompilerEngine compilerEngine;
	private final Predicate<JsonHaystack> filter;

	GroovySnippetReplaceHandler(final Converter<String, Path> namespaceConverter, final ReplaceHandler<Path, Line, Line> replaceHandler, final GroovyCompilerEngine compilerEngine, final Predicate<JsonHaystack> filter) {
		// ignoreUsages is true because snippets carry no usage ranges, which also lets the
		// no-usage replace overload be used safely.
		super(replaceHandler, namespaceConverter, true);
		this.compilerEngine = requireNonNull(compilerEngine, "compilerEngine is null");
		this.filter = requireNonNull(filter, "filter is null");
	}

	@Override
	public Optional<JsonHaystack> replace(final Path oldNeedle, final Path newNeedle, final JsonHaystack haystack) {
		// Filtered-out haystacks and non-string values both yield empty, while a failure during
		// rewriting returns the unchanged haystack.
		if (!filter.test(haystack)) {
			return Optional.empty();
		}
		JsonPath jsonPath = haystack.getJsonPath();
		DocumentContext context = haystack.getContext();
		final Object text = context.read(jsonPath);
		if (text instanceof String) {
			final String snippet = (String)text;
			// A separator is appended so the snippet's last line is terminated like the others;
			// the matching separator is cut from the output below.
			try (final StringWriter writer = new StringWriter(); final Reader reader = new StringReader(snippet.concat(System.lineSeparator()))){
				final ReadOnlyModuleNode node = compilerEngine.resolveAst(snippet, true);
				// No usages for snippets
				final ImportDeclarationHandler importHandler = new ImportDeclarationHandler(convert(oldNeedle), convert(newNeedle), convert(oldNeedle).concat(".hack"), true, node);
				replace(oldNeedle, newNeedle, reader, writer, Collections.singletonList(importHandler));
				final String output = writer.toString();
				// Exclude last line for replacement
				final String newString = fixLastLine(snippet, output.substring(0, output.lastIndexOf(System.lineSeparator())));
				context = context.set(jsonPath, newString);
				return Optional.of(JsonHaystack.create(jsonPath, context));
			} catch (final Throwable e) {
				logger.warn("Failed to replace usages of '{}'. Returning old value", oldNeedle);
				return Optional.of(haystack);
			}
		}
		return Optional.empty();
	}

	@VisibleForTesting
	static String fixLastLine(final String oldString, String newString) {
		final String oldStringLineSeparator = getEndLineSeparator(oldString);
		final String newStringLineSeparator = getEndLineSeparator(newString);
		if (oldStringLineSeparator != null && newStringLineSeparator == null) {
			newString = newString.concat(System.lineSeparator());
		} else if (newStringLineSeparator != null && oldStringLineSeparator == null) {
			newString = newString.substring(0, newString.length() - newStringLineSeparator.length());
		}
		return newString;
	}

	private static String getEndLineSeparator(final String string) {
		// "\r\n" is checked before "\n"; otherwise a CRLF ending would be reported as "\n" and
		// only one character would be cut.
		if (string.endsWith("\r\n")) {
			return "\r\n";
		} else if (string.endsWith("\n")) {
			return "\n";
		} else {
			return null;
		}
	}
}
