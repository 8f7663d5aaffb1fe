package io.toro.martini.ide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.lang.model.SourceVersion;

/**
 * Base for Groovy, Java or class identifier replacements (e.g. text search or regular expressions).
 */
abstract class StringReplaceHandler implements ReplaceHandler<String, String, String> {

    /**
     * True if any whitespace-separated word is a Java keyword, e.g. "final x".
     */
    static final Predicate<String> HAS_RESERVED_WORD = text -> Arrays.stream(text.split("\\s+"))
            .anyMatch(SourceVersion::isKeyword);

    /**
     * Replaces single characters with their backslash-escaped equivalents so they can be the pattern string parameter
     * of {@link Pattern#compile(String)} or contributed to a pattern as a regular expression.
     *
     * @param regex a possibly unsanitized regex string
     * @return the sanitized regex
     */
    static String sanitizeRegex(final String regex) {
        // For example, "a.b" becomes "a\\.b" and "Map$Entry" becomes "Map\\$Entry".
        return regex.replaceAll("[-.+*?\\[^\\]$(){}=!<>|:\\\\]", "\\\\$0");
    }

    /**
     * Returns the qualified name when the text contains ".Simple", otherwise the simple name. For
     * example, "com.x.Foo" with text "com.x.Foo f" gives "com.x.Foo". Any ".Foo" in the text
     * counts, whatever precedes it.
     */
    static String getIdentifier(final String className, final String text) {
        final String simpleClassName = DeclarationHandlerUtils.getSimpleClassName(className);
        final String packageName = DeclarationHandlerUtils.getPackageName(className);

        if (text.contains(String.format(".%s", simpleClassName))) {
            return String.format("%s.%s", packageName, simpleClassName);
        }
        return simpleClassName;
    }

    /**
     * Method returns all matches for specified {@link Pattern}
     *
     * @param text - text to search in
     * @param pattern - what to search
     * @return matches as set of {@link Match}
     */
    static Set<Match> getMatches(final String text, final Pattern pattern) {
        // HashSet iteration order is unspecified, so findFirst on the result is not guaranteed to
        // be the leftmost match.
        final Set<Match> parts = new HashSet<>();
        final Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            parts.add(Match.create(matcher.group(), matcher.start(), matcher.end()));
        }
        return parts;
    }

    /**
     * Method replaces every occurrence of a word that stands on its own, i.e. is not part of a longer word
     *
     * @param word - single word to search for
     * @param replacementWord - replacement single word
     * @param string - string to replace words in
     * @return initial string modified according replacement rules
     */
    static String replaceExactWord(final String word, final String replacementWord, final String string) {
        // The matches come in ascending order and must not overlap, since the text is rebuilt left
        // to right.
        final List<Match> wordMatches = getExactWordMatches(word, string);
        if (wordMatches.isEmpty()) {
            return string;
        }
        final char[] chars = string.toCharArray();
        final StringBuilder builder = new StringBuilder();
        final Iterator<Match> iterator = wordMatches.iterator();
        Match match = iterator.next();
        // Used only as a mutable index.
        final AtomicInteger currentIndex = new AtomicInteger(0);
        while (currentIndex.get() < chars.length) {
            if (currentIndex.get() == match.start()) {
                final String replacement = match.text().replace(word, replacementWord);
                builder.append(replacement);
                currentIndex.set(match.end());
                if (iterator.hasNext()) {
                    match = iterator.next();
                }
            } else {
                builder.append(chars[currentIndex.getAndIncrement()]);
            }
        }
        return builder.toString();
    }

    static String replaceAll(final String oldNeedle, final String newNeedle, final String text) {
        return replaceFully(oldNeedle, newNeedle, text, true);
    }

    static String replaceAllWithoutAddingPackageName(final String oldNeedle, final String newNeedle, final String text) {
        return replaceFully(oldNeedle, newNeedle, text, false);
    }

    private static List<Match> getExactWordMatches(final String word, final String text) {
        final List<Match> matches = new ArrayList<>();
        // The word needs a non-word character on each side. Padding the text with spaces lets the
        // start and end of the string count as boundaries.
        final String regex = String.format("[^\\w\\d]%s[^\\w\\d]", sanitizeRegex(word));
        // The lookahead lets adjacent words that share a separator, e.g. "Foo,Foo", both match.
        final String matchingRegex = String.format("(?=(%s))", regex);
        final Pattern pattern = Pattern.compile(matchingRegex);
        final Matcher matcher = pattern.matcher(String.format(" %s ", text));
        final int group = 1;
        while (matcher.find()) {
            String match = matcher.group(group);
            final int startIndex = matcher.start(group);
            final int endIndex;
            // Groups start at the leading boundary, and the padding shifts positions by one, so
            // the group start equals the word start in the unpadded text. For example, in "Foo x",
            // " Foo " spans 0..5 in " Foo x ", giving the word at 0..3.
            match = match.substring(1, match.length() - 1);
            if (matcher.end(group) == text.length() + 2) {
                // A match at the padded end yields an end past the text length; the rebuilding
                // loop then stops.
                endIndex = matcher.end(group);
            } else {
                endIndex = matcher.end(group) - 2;
            }
            matches.add(Match.create(match, startIndex, endIndex));
        }
        return matches;
    }

    /**
     * Packages are rewritten first, then the simple name is replaced as an exact word.
     */
    private static String replaceFully(final String oldNeedle, final String newNeedle, final String text, final boolean addPackageName) {
        final String replacedPackages = replacePackageName(oldNeedle, newNeedle, text, addPackageName);
        return replaceExactWord(DeclarationHandlerUtils.getSimpleClassName(oldNeedle),
                DeclarationHandlerUtils.getSimpleClassName(newNeedle), replacedPackages);
    }

    /**
     * There are three cases. If the old name is unpackaged, the new package is prefixed to the
     * bare old name, and only when addPackageName is set. If the new name is unpackaged, the old
     * package prefix is removed. Otherwise the package in front of the old class is swapped, e.g.
     * "com.a.Foo x" becomes "com.b.Foo x".
     */
    private static String replacePackageName(final String oldNeedle,
            final String newNeedle, final String text, final boolean addPackageName) {
        final String oldClassName = DeclarationHandlerUtils.getSimpleClassName(oldNeedle);
        final String oldPackageName = DeclarationHandlerUtils.getPackageName(oldNeedle);
        final String newPackageName = DeclarationHandlerUtils.getPackageName(newNeedle);
        // a whole name, not part of a longer or qualified one; a package only where the old class follows it
        final String unqualified = "(?<![\\w.$])";
        final String oldClass = sanitizeRegex(oldClassName) + "(?![\\w$])";
        if (oldPackageName.isEmpty()) {
            if (newPackageName.isEmpty() || !addPackageName) {
                return text;
            }
            // quoteReplacement keeps "$" in names literal.
            return text.replaceAll(unqualified + oldClass, Matcher.quoteReplacement(newPackageName.concat(".").concat(oldClassName)));
        } else if (newPackageName.isEmpty()) {
            return text.replaceAll(unqualified + sanitizeRegex(oldPackageName.concat(".")) + "(?=" + oldClass + ")", "");
        }
        return text.replaceAll(unqualified + sanitizeRegex(oldPackageName) + "(?=\\." + oldClass + ")",
                Matcher.quoteReplacement(newPackageName));
    }
}
