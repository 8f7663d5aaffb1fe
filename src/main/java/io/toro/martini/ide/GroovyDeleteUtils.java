/*
 * Static helpers that map each class of a parsed module to its .class file under a directory and
 * delete that file if it exists.
 */
package io.toro.martini.ide;

import com.google.common.annotations.VisibleForTesting;

import io.toro.martini.ReadOnlyClassNode;
import io.toro.martini.ReadOnlyModuleNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GroovyDeleteUtils {

    private static final Logger logger = LoggerFactory.getLogger(GroovyDeleteUtils.class);

    private GroovyDeleteUtils() {
        throw new AssertionError("Nope");
    }

    public static void removeClassFiles(Path directory, ReadOnlyModuleNode node) {
        Objects.requireNonNull(node, "node is null");
        Objects.requireNonNull(directory, "directory is null");
        node.getAllClasses().stream()
                .map(classNode -> getClassFile(directory, classNode))
                .forEach(deleteFile());
    }

    @VisibleForTesting
    static Path getClassFile(Path directory, ReadOnlyClassNode classNode) {
        // Example: class "com.acme.Foo" under directory d resolves to d/com/acme/Foo.class, using
        // the platform separator. A "$" in nested class names is kept as is.
        return directory.resolve(classNode.getName()
                .replace('.', File.separatorChar).concat(".class"));
    }

    @VisibleForTesting
    @SuppressWarnings("ResultOfMethodCallIgnored")
    static Consumer<Path> deleteFile() {
        return classFile -> {
            try {
                // An absent file is not an error. Other failures are logged at debug level and
                // skipped, so one undeletable file does not stop the rest of the stream.
                Files.deleteIfExists(classFile);
            } catch (Exception e) {
                logger.debug("Failed to clean up class file '{}'. Skipping ...", classFile);
            }
        };
    }
}
