/*
 * Text helpers for Groovy service files: they pull the argument list out of a call line, read one
 * source line of a module, locate a name on or after a line, and turn a dotted reference into a
 * file path with an extension.
 */
package io.toro.martini.ide;

import com.google.common.base.Converter;

import io.toro.martini.ReadOnlyModuleNode;

import java.nio.file.Path;
import java.util.regex.Pattern;

final class ServiceGroovyUtils {

    private static final Pattern newLinePattern = Pattern.compile("\\R.*");

    private ServiceGroovyUtils() {
        throw new AssertionError("That's not possible");
    }

    /**
     * Skips the method name and the one character after it, then takes the text up to the next ")"
     * with spaces removed and splits it on commas. For example, "foo(a, b)" with foo gives [a, b],
     * and "foo()" gives one empty string. A line without the name, or without a later ")", gives
     * null.
     */
    static String[] extractParameter(final String line, final String methodName) {
        final int start = line.indexOf(methodName) + methodName.length() + 1;
        if (!line.contains(methodName) || line.indexOf(")", start) == -1) {
            return null;
        }
        String substring = line.substring(start);
        substring = substring.substring(0, substring.indexOf(")")).replace(" ", "");
        return substring.split(",");
    }

    static String line(final ReadOnlyModuleNode node, final int lineNumber) {
        String text = node.getContext().getSample(lineNumber, 0, null);
        if (text != null) {
            // Removes the first line break and the text after it up to the next break.
            text = newLinePattern.matcher(text).replaceFirst("");
        }
        return text;
    }

    static Range range(final ReadOnlyModuleNode node, final String reference, final int lineNumber) {
        int currentLine = lineNumber;
        int columnStart = -1;
        do {
            final String line = line(node, currentLine++);
            if (line == null) {
                break;
            }
            columnStart = line.indexOf(reference);
        } while (columnStart == -1);
        final int columnEnd = columnStart + reference.length();
        return Range.create(currentLine - 1, columnStart, columnEnd);
    }

    static Path needleFrom(final String reference, final String extension, final Converter<String, Path> namespaceConverter) {
        final Path path = namespaceConverter.apply(reference);
        // The extension is joined to the last path element and resolved against its parent, so
        // a/b/Foo with groovy becomes a/b/Foo.groovy.
        return path.getParent().resolve(path.getFileName() + "." + extension);
    }
}
