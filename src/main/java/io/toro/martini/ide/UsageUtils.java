/*
 * Static helpers used when locating usages in files.
 */
package io.toro.martini.ide;

import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

final class UsageUtils {

    private UsageUtils() {
        throw new AssertionError("No instances");
    }

    static Optional<String> getFileExtension(final String location) {
        // A location without an extension gives empty, not an empty string.
        return Optional.of(FilenameUtils.getExtension(location)).filter(extension -> !extension.isEmpty());
    }

    static String getClassName(final String needle) {
        return DeclarationHandlerUtils.getSimpleClassName(needle);
    }

    /**
     * @return class name to the pattern of the line that declares that class
     */
    static Function<String, Pattern> getPattern() {
        // Pattern.quote treats the class name literally, and \b rejects longer names: for Foo,
        // class Foo matches but class FooBar does not.
        return className -> Pattern.compile(String.format("(class|interface|enum|trait)\\s+%s\\b", Pattern.quote(className)));
    }
}
