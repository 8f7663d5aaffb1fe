/*
 * Rewrites one Groovy source line so that references to a class moved from one path to another
 * point to the new class. The reversed converter turns both paths into class names. The public
 * replace tries fully qualified names first, then falls back to simple names and strips the old
 * package prefix. Each attempt goes through tryReplace, which prefers a declaration-style rewrite
 * around "=" or "(" and otherwise rewrites the first standalone occurrence, ignoring case.
 */
package io.toro.martini.ide;

import com.google.common.base.Converter;
import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.lang.model.SourceVersion;

import org.jetbrains.annotations.NotNull;

final class GroovyLineReplaceHandler implements ReplaceHandler<Path, Line, Line> {

    /**
     * Order matters: a line that holds both an assignment and a call is handled at its "=".
     */
    private static final List<String> DELIMITERS = ImmutableList.of("=", "(");
    private final Converter<String, Path> converter;

    GroovyLineReplaceHandler(Converter<String, Path> converter) {
        this.converter = Objects.requireNonNull(converter, "converter is null");
    }

    @Override
    public Optional<Line> replace(Path oldNeedle, Path newNeedle, Line haystack) {
        String content = haystack.content;
        Converter<Path, String> converter = this.converter.reverse();
        String oldClassName = converter.convert(oldNeedle);
        String newClassName = converter.convert(newNeedle);

        if (content == null || oldClassName == null || newClassName == null) {
            return Optional.empty();
        }

        //first check to see if package + class name works
        String oldPackageName = DeclarationHandlerUtils.getPackageName(oldClassName);

        // The qualified attempt runs only when both the old and the new name carry a package.
        boolean oldPackagePresent =
                !oldPackageName.isEmpty() &&
                !DeclarationHandlerUtils.getPackageName(newClassName).isEmpty();

        if (oldPackagePresent) {
            // An unchanged line counts as a miss, so the simple-name fallback still runs.
            Optional<Line> replacement = tryReplace(content, oldClassName, newClassName)
                    .filter(string -> !string.equals(content)) //don't return if string has not been updated
                    .map(string -> new Line(haystack.number, string));

            if (replacement.isPresent()) {
                return replacement;
            }
        }

        //fall back to simple class names and strip the old package name
        String oldSimpleClassName = DeclarationHandlerUtils.getSimpleClassName(oldClassName);
        String newSimpleClassName = DeclarationHandlerUtils.getSimpleClassName(newClassName);

        // Lowercasing makes a name such as Class, which lowercases to a keyword, fail isName; such
        // a line comes back as it was, not empty.
        if (!SourceVersion.isName(newSimpleClassName.toLowerCase())) {
            return Optional.of(haystack);
        }

        return tryReplace(content, oldSimpleClassName, newSimpleClassName)
                .map(removePackageName(oldPackageName, oldSimpleClassName, newSimpleClassName))
                .map(string -> new Line(haystack.number, string));
    }

    /**
     * For "Foo foo = new Foo()" with Foo to Bar, the "=" pattern matches "Foo foo =" and gives
     * "Bar foo = new Foo()". The text from "=" onward then goes through replaceFirst, giving "Bar
     * foo = new Bar()". Returns null only when neither delimiter occurs.
     */
    private String replace(String oldReference, String newReference, String line) {
        String newLine = line;

        for (String delimiter: DELIMITERS) {
            // The "=" pattern needs whitespace before the delimiter; the "(" pattern allows none.
            String spacer = delimiter.equals("(") ? "?" : "+";
            String pattern = getReplacePattern(delimiter, oldReference, spacer);
            newLine = replaceFirstMatchFromFirstGroup(pattern, newLine, oldReference, newReference);

            int startIndex = newLine.indexOf(delimiter);

            // The first delimiter found in the line ends the loop, so "(" is never tried when "="
            // is present.
            if (startIndex != - 1) {
                String secondPart = newLine.substring(startIndex);
                return newLine.replace(secondPart, replaceFirst(oldReference, newReference, secondPart));
            }
        }

        return null;
    }

    /**
     * Strips every "pkg." only when the package is non-empty and the text holds both the package
     * and at least one given simple name.
     */
    private Function<String, String> removePackageName(String packageName, String... className) {
        return string -> {
            boolean containsClassName = Arrays.stream(className)
                    .anyMatch(string::contains);

            if (packageName.isEmpty() || !string.contains(packageName) || !containsClassName) {
                return string;
            }

            return string.replace(packageName.concat("."), "");
        };
    }

    private Optional<String> tryReplace(String content, String oldClassName, String newClassName) {
        String replacement = replace(oldClassName, newClassName, content);
        String finalValue;

        // A null or unchanged declaration rewrite falls back to replacing the first standalone
        // occurrence anywhere in the line.
        if (replacement == null || replacement.equals(content)) {
            finalValue = replaceFirst(oldClassName, newClassName, content);
        } else {
            finalValue = replacement;
        }

        return Optional.ofNullable(finalValue);
    }

    private String replaceFirst(String oldString, String newString, String source) {
        // The pattern needs a non-alphanumeric character before the name, so the added space lets
        // a name at the start of the line match; the space is dropped afterward.
        String prefix = " ";
        String pattern = getReplaceFirstPattern(oldString);
        String prefixedSource = prefix.concat(source);

        String modifiedString = replaceFirstMatchFromFirstGroup(pattern, prefixedSource, oldString, newString);

        return modifiedString.startsWith(prefix)
                ? modifiedString.substring(1)
                : modifiedString;
    }

    @NotNull
    private String getReplaceFirstPattern(String string) {
        // A name preceded by a letter or digit cannot match, so "MyFoo" is left alone when looking
        // for "Foo".
        return "(?i)[^a-zA-Z0-9]+" + string;
    }

    /**
     * Only the first match is edited, and within it only the first case-insensitive occurrence of
     * target. The edited text then replaces the first literal copy of that match in source.
     */
    private String replaceFirstMatchFromFirstGroup(String pattern, String source, String target, String replacement) {
        String newString = source;
        Matcher matcher = Pattern.compile(pattern).matcher(source);

        if (matcher.find()) {
            String match = matcher.group();
            newString = newString.replaceFirst(
                    Pattern.quote(match),
                    match.replaceFirst("(?i)" + target, replacement));
        }

        return newString;
    }

    @NotNull
    private String getReplacePattern(String delimiter, String className, String spacer) {
        // For Foo, "=" and "+" this yields (?i)Foo[\s>]+(.)*(\s)+\=: the name, then whitespace or
        // a '>' closing a generic type, then anything, then whitespace and the delimiter.
        return "(?i)" + className + "[\\s>]+(.)*(\\s)" + spacer + "\\" + delimiter;
    }

}
