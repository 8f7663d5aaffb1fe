/*
 * Rewrites Groovy source line by line for a move from oldNeedle to newNeedle. Each line is first
 * offered to the declaration handlers, which can emit a replacement line, advance the usage cursor
 * or drop the line. Lines not dropped go through the line replace handler, either always when
 * usages are ignored or only on the line matching the current usage's range. The usage cursor only
 * moves forward, so usages must come in ascending line order.
 */
package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

import com.google.common.base.Converter;
import com.google.common.collect.ImmutableList;

import io.toro.martini.ReadOnlyModuleNode;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

abstract class GroovyReplaceHandler<H> implements ReplaceHandler<Path, H, H> {

	private static final String LINE_SEPARATOR = System.lineSeparator();
	private final ReplaceHandler<Path, Line, Line> replaceHandler;
	private final Converter<String, Path> namespaceConverter;
	/**
	 * When true, usages are not read at all and every line is sent to the line replace handler.
	 */
	private final boolean ignoreUsages;

	GroovyReplaceHandler(final ReplaceHandler<Path, Line, Line> replaceHandler, final Converter<String, Path> namespaceConverter, final boolean ignoreUsages) {
		this.replaceHandler = requireNonNull(replaceHandler, "replaceHandler is null");
		this.namespaceConverter = requireNonNull(namespaceConverter, "namespaceConverter is null");
		this.ignoreUsages = ignoreUsages;
	}

	/**
	 * Used by callers that have no usage set; with ignoreUsages false the empty set would fail on
	 * it.next().
	 */
	void replace(final Path oldNeedle, final Path newNeedle, final Reader in, final Writer out, final List<DeclarationHandler> declarationHandlers) throws IOException {
		replace(oldNeedle, newNeedle, Collections.emptySet(), in, out, declarationHandlers);
	}

	void replace(final Path oldNeedle, final Path newNeedle, final Set<Usage> usages, final Reader in, final Writer out, final List<DeclarationHandler> declarationHandlers) throws IOException {
		try (final LineReader reader = new LineReader(in)) {
			Line line;
			final Iterator<Usage> it = usages.iterator();
			Usage next = null;
			if (!ignoreUsages) {
				// Takes the first usage straight away, so when usages are in use the set must not
				// be empty, or the iterator throws NoSuchElementException.
				next = it.next();
			}
			while ((line = reader.nextLine()) != null) {
				Range range = null;
				if (!ignoreUsages && next != null) {
					range = next.range();
					if (range == null) {
						// Every usage the cursor reaches must carry a range; a missing one is
						// treated as a broken invariant, not skipped.
						throw new AssertionError("Range was null for usage '" + next + "'");
					}
				}
				boolean skipLine = false;
				for (final DeclarationHandler declarationHandler : declarationHandlers) {
					if (declarationHandler.supports()) {
						final Optional<DeclarationHandlerResult> result = declarationHandler.update(line);
						if (result.isPresent()) {
							final DeclarationHandlerResult handlerResult = result.get();
							if (handlerResult.replacementLine != null) {
								out.write(handlerResult.replacementLine);
							}
							if (!ignoreUsages) {
								if (handlerResult.moveCursor) {
									next = moveCursor(it, next);
								}
							}
							// Each handler that returns a result overwrites the flag, so the last
							// such handler decides whether the line is dropped.
							skipLine = handlerResult.skipExistingLine;
						}
					}
				}
				if (skipLine) {
					// When a line is dropped, one following blank line is dropped as well, so
					// removing an import leaves no empty gap; a non-blank next line is pushed back
					// by reset.
					reader.mark(0); // Mark current line
					line = reader.nextLine();
					if (line != null && line.content.trim().isEmpty()) {
						continue;
					}
					// Reset to last line if it had something useful
					reader.reset();
					continue;
				} else if (ignoreUsages || (range != null && range.line() == line.number)) {
					final Optional<Line> replacement = replaceHandler.replace(oldNeedle, newNeedle, line);
					if (replacement.isPresent()) {
						line = replacement.get();
					}
					// Advances even when no replacement was made. At the last usage moveCursor
					// keeps returning it, so its range stays current for the rest of the file.
					next = moveCursor(it, next);
				}
				// Each line is written with the platform separator, including the last, so the
				// output always ends in one.
				out.write(line.content + LINE_SEPARATOR);
			}
		}
	}

	List<DeclarationHandler> create(final ReadOnlyModuleNode node, final Path oldNeedle, final Path newNeedle, final Path haystack, final Set<Usage> usages) {
		final String oldNeedleClassName = convert(oldNeedle);
		final String newNeedleClassName = convert(newNeedle);
		final String haystackClassName = convert(haystack);
		// True when any usage that doesn't start with "import" contains the simple class name of
		// the old needle; the import handler receives this flag.
		final boolean hasUsageInMethod = usages.stream().anyMatch(usage -> !usage.location().startsWith("import") && usage.location().contains(DeclarationHandlerUtils.getSimpleClassName(oldNeedleClassName)));
		return ImmutableList.of(
			new PackageDeclarationHandler(oldNeedle, newNeedle, haystack, node.getPackage(), namespaceConverter),
			new ImportDeclarationHandler(oldNeedleClassName, newNeedleClassName, haystackClassName, hasUsageInMethod, node)
		);
	}

	String convert(final Path path) {
		return namespaceConverter.reverse().convert(path);
	}

	private Usage moveCursor(final Iterator<Usage> it, final Usage next) {
		// Keeps the current usage once the iterator is exhausted instead of returning null.
		return it.hasNext() ? it.next() : next;
	}
}
