/*
 * Refactors Groovy source files when a file is moved or renamed. It parses the target file's AST,
 * builds package and import handlers when the moved file is Groovy, and streams the file through
 * the shared replace handler. The rewritten text comes back as numbered lines wrapped in a cursor.
 * When the file being rewritten is the moved file itself, its compiled class files under the base
 * directory are removed.
 */
package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

import com.google.common.base.Converter;
import com.google.common.io.Files;

import io.toro.martini.GroovyCompilerEngine;
import io.toro.martini.ReadOnlyModuleNode;

import java.io.Reader;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

final class GroovyFileRefactoringHandler extends FileRefactoringHandler<Path> {

	private final UsageHandler<Path, Path> usageHandler;
	private final GroovyCompilerEngine compilerEngine;
	private final GroovyReplaceHandler<Path> groovyReplaceHandler;
	private final Path baseDirectory;

	GroovyFileRefactoringHandler(final UsageHandler<Path, Path> usageHandler, final ReplaceHandler<Path, Line, Line> replaceHandler, final GroovyCompilerEngine compilerEngine, final Converter<String, Path> namespaceConverter, final Path baseDirectory) {
		this.usageHandler = requireNonNull(usageHandler, "usageHandler is null");
		this.compilerEngine = requireNonNull(compilerEngine, "compilerEngine is null");
		this.baseDirectory = requireNonNull(baseDirectory, "baseDirectory is null");
		// ignoreUsages is false, so only lines named by a usage's range are passed to the line
		// replace handler; declaration handlers still see every line.
		groovyReplaceHandler = new GroovyFileReplaceHandler(replaceHandler, namespaceConverter, false);
	}

	@Override
	Optional<Cursor<Path>> doReplace(final Path oldNeedle, final Path newNeedle, final Path haystack, final Set<Usage> usages) throws Exception {
		final ReadOnlyModuleNode node;
		try {
			// If parsing fails, the error is logged and no cursor is returned, so this file gets
			// no replacement.
			node = compilerEngine.resolveAst(haystack, true);
		} catch (final Exception e) {
			logger.error("Cannot resolve '{}'. Skipping replacing ...", haystack, e);
			return Optional.empty();
		}
		// Package and import rewriting only applies when the moved file has a .groovy extension;
		// for any other moved file the list stays empty and only line-level replacement runs.
		final boolean isGroovy = Files.getFileExtension(oldNeedle.toString()).equals("groovy");
		List<DeclarationHandler> declarationHandlers = Collections.emptyList();
		if (isGroovy) {
			declarationHandlers = groovyReplaceHandler.create(node, oldNeedle, newNeedle, haystack, usages);
		}
		final Set<Source<Line>> sources = new LinkedHashSet<>();
		try (final StringWriter writer = new StringWriter(); final Reader reader = java.nio.file.Files.newBufferedReader(haystack)) {
			groovyReplaceHandler.replace(oldNeedle, newNeedle, usages, reader, writer, declarationHandlers);
			final AtomicInteger counter = new AtomicInteger(1);
			// Output is split on the platform separator, and lines are numbered from 1 in order;
			// the LinkedHashSet keeps that order. String.split drops trailing empty strings, so
			// blank lines at the very end are not carried over.
			Arrays.asList(writer.toString().split(System.lineSeparator())).forEach(string -> sources.add(create(Line.create(counter.getAndIncrement(), string))));
			// Remove associated class files
			if (haystack.equals(oldNeedle)) {
				// The AST node resolved above is reused here, so no second parse is needed.
				GroovyDeleteUtils.removeClassFiles(baseDirectory, node);
			}
		}
		// An output with no lines yields an empty Optional rather than an empty cursor.
		return !sources.isEmpty() ? Optional.of(Cursor.create(haystack, sources)) : Optional.empty();
	}

	@Override
	public Set<Usage> find(final Path needle, final Path haystack) {
		return usageHandler.find(needle, haystack);
	}

	private Source<Line> create(final Line line) {
		return Source.create(line, Line.class);
	}

	private class GroovyFileReplaceHandler extends GroovyReplaceHandler<Path> {
		GroovyFileReplaceHandler(final ReplaceHandler<Path, Line, Line> replaceHandler, final Converter<String, Path> namespaceConverter, boolean ignoreUsages) {
			super(replaceHandler, namespaceConverter, ignoreUsages);
		}

		/**
		 * This handler is only driven through the Reader/Writer replace methods; the three-path
		 * form gives no result.
		 */
		@Override
		public Optional<Path> replace(final Path oldNeedle, final Path newNeedle, final Path haystack) {
			return Optional.empty();
		}
	}
}
