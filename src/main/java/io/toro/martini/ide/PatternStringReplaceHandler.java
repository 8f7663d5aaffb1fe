/*
 * Replaces a class name inside the text matched by a caller-supplied regular expression whose
 * single %s slot receives the class identifier. The identifier is the qualified old name when the
 * haystack contains a dot followed by the simple name, and the simple name otherwise. An optional
 * predicate can veto the match. The matched text is rewritten without adding a package and put
 * back wherever it stands as an exact word.
 */
package io.toro.martini.ide;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

final class PatternStringReplaceHandler extends StringReplaceHandler {

    private final String regex;
    private final Predicate<Match> matchPredicate;

    /**
     * Accepts every match.
     */
    PatternStringReplaceHandler(final String regex) {
        this(regex, match -> true);
    }

    PatternStringReplaceHandler(final String regex, final Predicate<Match> matchPredicate) {
        this.regex = Objects.requireNonNull(regex, "regex is null");
        this.matchPredicate = Objects.requireNonNull(matchPredicate, "matchPredicate is null");
        // Fails fast unless the regex holds exactly one %s, since replace fills it with exactly
        // one identifier.
        checkStringParameters(regex);
    }

    @Override
    public Optional<String> replace(final String oldNeedle, final String newNeedle, final String haystack) {
        final String identifier = getIdentifier(oldNeedle, haystack);
        final Pattern pattern = Pattern.compile(String.format(regex, identifier));
        // A space is put before the haystack so patterns that need a character before the name can
        // match at its start. Only one match from the unordered set is tried, and an unchanged
        // result gives an empty Optional.
        return getMatches(String.format(" %s", haystack), pattern).stream()
                .findFirst()
                .filter(matchPredicate)
                .map(match -> match.text().trim())
                .map(match -> replaceExactWord(match, replaceAllWithoutAddingPackageName(oldNeedle, newNeedle, match), haystack))
                .filter(updated -> !updated.equals(haystack));
    }

    private void checkStringParameters(final String regex) {
        final int size = getMatches(regex, Pattern.compile("%s"))
                .size();
        if (size != 1) {
            throw new IllegalArgumentException(String.format("Regular expression '%s' has '%s' string parameters (required is 1)",
                    regex, size));
        }
    }
}
