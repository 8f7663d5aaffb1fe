/*
 * Renames a class where it is used as a parameter type in the first parenthesised parameter list
 * of the text, such as a method signature. The list is split into type-and-name pairs. Each pair
 * whose text contains the old simple class name followed by a space has its type rewritten through
 * the shared replaceAll, which may also add or change a package prefix. An empty result means no
 * list was found or nothing changed.
 */
package io.toro.martini.ide;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.lang.model.SourceVersion;

final class ParameterReplaceHandler extends StringReplaceHandler {

    private static final Pattern PARAMETER_PATTERN = Pattern.compile("[\\w\\d.]+\\s+[\\w\\d.]+");
    /**
     * The closing parenthesis is optional, so a list cut off before its end, such as "(String s,
     * Foo foo", still matches.
     */
    private static final Pattern WHOLE_PARAMETER_PATTERN = Pattern.compile(String.format("\\(\\s*%s(,\\s*%s)*\\s*\\)?",
            PARAMETER_PATTERN.pattern(), PARAMETER_PATTERN.pattern()));

    @Override
    public Optional<String> replace(final String oldNeedle, final String newNeedle, final String haystack) {
        final Matcher matcher = WHOLE_PARAMETER_PATTERN.matcher(haystack);
        if (!matcher.find()) {
            return Optional.empty();
        }
        final String parameterString = matcher.group();
        String updatedParameterString = parameterString;
        final String oldClassName = DeclarationHandlerUtils.getSimpleClassName(oldNeedle);
        final Set<Match> matches = getMatches(parameterString, PARAMETER_PATTERN);
        // Pairs come from a set, so they are visited in no fixed order. Each rewrite replaces
        // every copy of the same pair text in the list.
        for (Match match : matches) {
            final String parameter = match.text();
            if (!parameter.contains(String.format("%s ", oldClassName))) {
                continue;
            }
            final List<String> parts = Arrays.asList(parameter.trim().split("\\s+"));
            // Pairs with a Java keyword among their words are skipped.
            final boolean containsReservedWord = parts.stream().anyMatch(SourceVersion::isKeyword);
            if (containsReservedWord) {
                continue;
            }
            // With simple names Foo and Bar, the pair "Foo foo" from "(String s, Foo foo)" gives
            // type Foo, which becomes Bar, so the list reads "(String s, Bar foo)". A longer name
            // such as MyFoo passes the contains test but is left as it is by the exact-word
            // replacement.
            final String typeClass = parts.get(0);
            final String replacement = replaceAll(oldNeedle, newNeedle, typeClass);
            final String updatedParameter = parameter.replaceFirst(typeClass, replacement);
            updatedParameterString = updatedParameterString.replace(parameter, updatedParameter);
        }
        final String updatedText = haystack.replace(parameterString, updatedParameterString);
        if (updatedText.equals(haystack)) {
            return Optional.empty();
        }
        return Optional.of(updatedText);
    }
}
