/*
 * Builds a refactoring service for a base directory and usage index. It registers a token-to-path
 * function, then applies the Groovy, Gloop and Flux configurers in that order. The compiler engine
 * is optional and set separately, so it must be set before create for Groovy tokens to be
 * registered.
 */
package io.toro.martini.ide;

import com.google.common.base.Converter;

import io.toro.martini.GroovyCompilerEngine;

import java.nio.file.Path;
import java.util.Objects;

public final class CodeRefactoringServiceFactory {

  private final Path baseDir;
  private final UsageIndexRepository<Path> repository;
  private GroovyCompilerEngine compilerEngine;

  public CodeRefactoringServiceFactory(Path baseDir, UsageIndexRepository<Path> repository) {
    this.baseDir = Objects.requireNonNull(baseDir, "null baseDir");
    this.repository = Objects.requireNonNull(repository, "null repository");
  }

  public void setCompilerEngine(GroovyCompilerEngine compilerEngine) {
    this.compilerEngine = compilerEngine;
  }

  public RefactoringService create() {
    IndexedDirectoryRefactoringService code = new IndexedDirectoryRefactoringService(
        baseDir, repository);

    // The plain namespace converter rooted at the base directory is wrapped by the package-aware
    // one. The result maps namespace strings to paths for the code token function.
    Converter<String, Path> converter = new PackageAwareNamespaceConverter(
        new NamespaceConverter(baseDir));

    code.register(new CodeTokenFunction(converter));

    // Without a compiler engine, Groovy tokens are not registered at all. Gloop and Flux are still
    // configured and receive the null engine.
    if (compilerEngine != null) {
      GroovyRefactoringServiceConfigurer configurer = new GroovyRefactoringServiceConfigurer(
          baseDir, repository, compilerEngine
      );

      // Register Groovy tokens
      configurer.configure(code);
    }

    // Register Gloop tokens
    GloopRefactoringServiceConfigurer configurer = new GloopRefactoringServiceConfigurer(
        baseDir, repository, compilerEngine);
    configurer.configure(code);

    // Register Flux tokens
    FluxRefactoringServiceConfigurer flux = new FluxRefactoringServiceConfigurer(
        baseDir, repository, compilerEngine);
    flux.configure(code);

    return code;
  }
}
