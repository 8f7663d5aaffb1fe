/*
 * Sets up an indexed-directory refactoring service for Groovy. One namespace converter, built from
 * the base directory and package-aware, is shared by the line replace factory, the file
 * refactoring handler and two of the index handlers. Replacement is routed through a mapped
 * handler, so the Groovy handler only runs for paths ending in ".groovy". Three index handlers,
 * the mapped replace handler, a delete handler and a rewriting write handler are registered on the
 * service in that order.
 */
package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

import com.google.common.base.Converter;

import io.toro.martini.GroovyCompilerEngine;

import java.nio.file.Path;
import java.util.function.Predicate;

final class GroovyRefactoringServiceConfigurer {

	private final Path baseDir;
	private final UsageIndexRepository<Path> repository;
	private final GroovyCompilerEngine compilerEngine;

	GroovyRefactoringServiceConfigurer(final Path baseDir, final UsageIndexRepository<Path> repository, final GroovyCompilerEngine compilerEngine) {
		this.baseDir = requireNonNull(baseDir, "null baseDir");
		this.repository = requireNonNull(repository, "null repository");
		this.compilerEngine = requireNonNull(compilerEngine, "null compilerEngine");
	}

	public void configure(final IndexedDirectoryRefactoringService service) {
		final Predicate<Path> groovy = p -> p.toString().endsWith(".groovy");
		final Converter<String, Path> namespace = new PackageAwareNamespaceConverter(new NamespaceConverter(baseDir));
		// The factory needs path-to-name conversion, so the name-to-path converter is reversed
		// here.
		final GroovyLineReplaceHandlerFactory factory = new GroovyLineReplaceHandlerFactory(namespace.reverse());
		// Usages come from the index repository, and the same repository backs the index handlers
		// registered below.
		final GroovyFileRefactoringHandler groovyHandler = new GroovyFileRefactoringHandler(new IndexedDirectoryUsageHandler(repository), factory.create(), compilerEngine, namespace, baseDir);
		final MappedFileRefactoringHandler<Path> replaceHandler = new MappedFileRefactoringHandler<>();
		// Files that don't match the predicate have no handler in this mapping.
		replaceHandler.register(groovy, groovyHandler);
		service.register(new DefaultGroovyFileIndexHandler(repository, compilerEngine, baseDir));
		service.register(new GloopGroovyFileIndexHandler(repository, compilerEngine, namespace));
		service.register(new FluxGroovyFileIndexHandler(repository, compilerEngine, namespace));
		service.register(replaceHandler);
		service.register(new GroovyDeleteHandler(compilerEngine, baseDir));
		service.register(new RewritingFileWriteHandler());
	}
}
