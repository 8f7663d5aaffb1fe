/*
 * Wires a refactoring service for .flux files. It registers an index handler that surfs Flux JSON
 * for namespace usages, a replace handler that rewrites namespace references and Groovy snippets
 * in those files, and a JSON write handler. One converter built from baseDir serves indexing in
 * its forward direction and replacement in reverse, so both sides agree on how namespaces map to
 * paths.
 */
package io.toro.martini.ide;

import com.google.common.base.Converter;
import com.google.common.collect.ImmutableList;

import io.toro.martini.GroovyCompilerEngine;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Configures the {@link IndexedDirectoryRefactoringService} with necessary handlers for {@code .flux} refactoring.
 *
 */
final class FluxRefactoringServiceConfigurer {
  private final Path baseDir;
  private final UsageIndexRepository<Path> repository;
  private final GroovyCompilerEngine compilerEngine;

  FluxRefactoringServiceConfigurer(Path baseDir,
                                   UsageIndexRepository<Path> repository,
                                   GroovyCompilerEngine compilerEngine) {
    this.baseDir = Objects.requireNonNull(baseDir, "null baseDir");
    this.repository = Objects.requireNonNull(repository, "null repository");
    this.compilerEngine = Objects.requireNonNull(compilerEngine, "null compilerEngine");
  }

  public void configure(IndexedDirectoryRefactoringService service) {
    // Paths are selected by their string suffix alone, so the Flux surfer and the replace handlers
    // see only files ending in ".flux".
    final Predicate<Path> fluxFile = path -> path.toString().endsWith(".flux");
    final Converter<String, Path> namespace = new PackageAwareNamespaceConverter(new NamespaceConverter(baseDir));

    JsonSurferPathIndexHandler indexHandler = new JsonSurferPathIndexHandler();
    // The usage indexer is registered with no file predicate, unlike the Flux surfer registered
    // after it.
    indexHandler.register(new NamespaceUsageJsonPathIndexer(repository));
    indexHandler.register(fluxFile, new FluxServiceFileSurferConfigurer(namespace, compilerEngine));

    MappedFileRefactoringHandler<Path> replaceHandler = new MappedFileRefactoringHandler<>();
    // The factory gets the reverse converter, which turns a path back into a namespace.
    GroovyLineReplaceHandlerFactory factory = new GroovyLineReplaceHandlerFactory(namespace.reverse());
    // Two replace handlers run on each Flux file: one rewrites plain namespace values in the JSON,
    // the other rewrites namespace references inside Groovy snippets. Both use the same
    // filterGloovyStepAndSetExpression filter.
    replaceHandler.register(fluxFile,
        new JsonFileRefactoringHandler(new IndexedDirectoryUsageHandler(repository),
            ImmutableList.of(
                new NamespaceJsonReplaceHandler(namespace.reverse(),
                    ServiceFileJsonConfigurer.filterGloovyStepAndSetExpression()),
                new GroovySnippetReplaceHandler(namespace,
                    factory.create(),
                    compilerEngine,
                    ServiceFileJsonConfigurer.filterGloovyStepAndSetExpression()))));

    service.register(indexHandler);
    service.register(replaceHandler);
    service.register(new JsonFileWriteHandler());
  }
}
