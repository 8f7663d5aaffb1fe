/*
 * Base for Groovy source indexers: it parses a file into an AST through the compiler engine and
 * passes the result to the subclass's doFindUsages. If parsing fails, the file contributes an
 * empty usage map instead of an exception.
 */
package io.toro.martini.ide;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import io.toro.martini.GroovyCompilerEngine;
import io.toro.martini.ReadOnlyModuleNode;

import java.nio.file.Path;
import java.util.Objects;

import org.codehaus.groovy.control.MultipleCompilationErrorsException;

abstract class GroovyFileIndexHandler extends FileIndexHandler {

    private final GroovyCompilerEngine compilerEngine;

    GroovyFileIndexHandler(UsageIndexRepository<Path> repository, GroovyCompilerEngine compilerEngine) {
        // Registers the Groovy extension with the base handler.
        super(repository, FileExtension.GROOVY.getFileExtension());
        this.compilerEngine = Objects.requireNonNull(compilerEngine, "compilerEngine is null");
    }

    protected Multimap<Path, Usage> usages(Path haystack) {
        Multimap<Path, Usage> usageMap = LinkedHashMultimap.create();
        ReadOnlyModuleNode node;
        try {
            node = compilerEngine.resolveAst(haystack, true);
        } catch (IllegalStateException ignored) {
            return usageMap;
        } catch (MultipleCompilationErrorsException e) {
            logger.warn("Skipping indexing of '{}' due to compilation errors", haystack, e);
            return usageMap;
        } catch (Throwable e) {
            logger.warn("Cannot resolve '{}'. Skipping indexing ...", haystack, e);
            return usageMap;
        }
        return doFindUsages(haystack, node);
    }

    /**
     * Called only with a successfully resolved module node. It returns usages keyed by the path of
     * the file being referenced.
     */
    abstract Multimap<Path, Usage> doFindUsages(Path haystack, ReadOnlyModuleNode node);
}
