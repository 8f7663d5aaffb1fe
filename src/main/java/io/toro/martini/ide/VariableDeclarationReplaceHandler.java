/*
 * Renames a class in a variable declaration at the start of the trimmed text. The declaration is
 * an optional access modifier, static and final, then the class identifier, a name and one more
 * character that is not a parenthesis. Only the identifier followed by a space in the matched text
 * is rewritten, without adding a package. The updated match then replaces each copy of it in the
 * haystack.
 */
package io.toro.martini.ide;

import java.util.Optional;
import java.util.regex.Pattern;

final class VariableDeclarationReplaceHandler extends StringReplaceHandler {

    private static final String VARIABLE_DECLARATION_REGEX = "^((public|private|protected)\\s+)?((static)\\s+)?("
            + "(final)\\s+)?%s\\s+[\\w\\d_]+\\s*[^\\(\\)]";

    @Override
    public Optional<String> replace(final String oldNeedle, final String newNeedle, final String haystack) {
        final String identifier = getIdentifier(oldNeedle, haystack);
        final Pattern varDeclarationPattern = Pattern.compile(String.format(VARIABLE_DECLARATION_REGEX, identifier));
        final Optional<Match> match = getMatches(haystack.trim(), varDeclarationPattern).stream().findFirst();
        if (match.isPresent()) {
            final String textMatch = match.get().text();
            final String bareDeclaration = textMatch.substring(textMatch.indexOf(identifier));
            // Declarations whose words from the identifier onward include a Java keyword are left
            // unchanged.
            if (HAS_RESERVED_WORD.test(bareDeclaration)) {
                return Optional.empty();
            }
            final Pattern classPattern = Pattern.compile(String.format("%s ", identifier));
            final Optional<Match> classMatch = getMatches(textMatch, classPattern).stream().findFirst();
            if (classMatch.isPresent()) {
                final String classMatchText = classMatch.get().text();
                final String replacement = replaceAllWithoutAddingPackageName(oldNeedle, newNeedle, classMatchText);
                // With old Foo and new Bar, neither with a package, "private Foo foo = x" matches
                // "private Foo foo =". Its "Foo " becomes "Bar ", and the result is "private Bar
                // foo = x".
                final String updated = textMatch.replaceFirst(classMatchText, replacement);
                if (!textMatch.equals(updated)) {
                    return Optional.of(haystack.replace(textMatch, updated));
                }
            }
        }
        return Optional.empty();
    }
}
