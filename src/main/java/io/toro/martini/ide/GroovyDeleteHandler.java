/*
 * Handles deletion of a Groovy source inside the base directory by parsing it and deleting the
 * compiled .class file of each class it declares. Non-Groovy files and paths outside the base
 * directory are ignored.
 */
package io.toro.martini.ide;

import io.toro.martini.GroovyCompilerEngine;
import io.toro.martini.ReadOnlyModuleNode;

import java.nio.file.Path;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class GroovyDeleteHandler implements DeleteHandler<Path> {

    private final Logger logger = LoggerFactory.getLogger(GroovyDeleteHandler.class);
    private final GroovyCompilerEngine compilerEngine;
    private final Path baseDirectory;

    GroovyDeleteHandler(GroovyCompilerEngine compilerEngine, Path baseDirectory) {
        this.compilerEngine = Objects.requireNonNull(compilerEngine, "compilerEngine is null");
        this.baseDirectory = Objects.requireNonNull(baseDirectory, "baseDirectory is null");
    }

    @Override
    public void delete(Path haystack) {
        // Path.startsWith compares whole name elements, so "/base2/x" is not considered inside
        // "/base".
        if (isNotGroovy(haystack) || !haystack.startsWith(baseDirectory)) {
            return;
        }
        // Failures are logged and swallowed, so a source that no longer parses does not stop the
        // delete operation.
        try {
            ReadOnlyModuleNode node = compilerEngine.resolveAst(haystack, true);
            GroovyDeleteUtils.removeClassFiles(baseDirectory, node);
        } catch (Exception e) {
            logger.error("Cannot resolve '{}'. Skipping replacing ...", haystack, e);
        }
    }

    private boolean isNotGroovy(Path haystack) {
        return !FilenameUtils.getExtension(haystack.toString()).equals(FileExtension.GROOVY.getFileExtension());
    }
}
