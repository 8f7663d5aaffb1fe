package io.toro.martini;

import groovy.lang.GroovyClassLoader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.Phases;
import org.codehaus.groovy.control.SourceUnit;

/**
 * Compiles Groovy code of a source directory to its AST. The classes under that directory resolve while
 * compiling; compile errors surface as Groovy's {@code MultipleCompilationErrorsException}.
 */
public final class GroovyCompilerEngine {

  private final CompilerConfiguration configuration = new CompilerConfiguration();
  private final AtomicInteger snippets = new AtomicInteger();

  public GroovyCompilerEngine(Path sourceDirectory) {
    configuration.setClasspathList(Collections.singletonList(sourceDirectory.toString()));
  }

  /**
   * @param file a Groovy file
   * @param resolve {@code true} to compile through semantic analysis (types resolved), else only to the AST
   * @throws IllegalStateException when there is no such file
   */
  public ReadOnlyModuleNode resolveAst(Path file, boolean resolve) {
    if (!Files.isRegularFile(file)) {
      throw new IllegalStateException("No Groovy file at '" + file + "'");
    }
    return compile(unit -> unit.addSource(file.toFile()), resolve);
  }

  public ReadOnlyModuleNode resolveAst(String script, boolean resolve) {
    return compile(unit -> unit.addSource("Snippet" + snippets.incrementAndGet() + ".groovy", script), resolve);
  }

  private ReadOnlyModuleNode compile(Function<CompilationUnit, SourceUnit> source, boolean resolve) {
    GroovyClassLoader loader = new GroovyClassLoader(Thread.currentThread().getContextClassLoader(), configuration);
    CompilationUnit unit = new CompilationUnit(configuration, null, loader);
    SourceUnit sourceUnit = source.apply(unit);
    unit.compile(resolve ? Phases.SEMANTIC_ANALYSIS : Phases.CONVERSION);
    return new ReadOnlyModuleNode(sourceUnit.getAST());
  }
}
