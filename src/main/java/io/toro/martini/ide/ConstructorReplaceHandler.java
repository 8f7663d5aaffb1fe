/*
 * Renames a constructor declaration whose old simple class name starts the trimmed line,
 * optionally after one access modifier, and is followed by an opening parenthesis.
 */
package io.toro.martini.ide;

import java.util.Optional;
import java.util.regex.Pattern;

final class ConstructorReplaceHandler extends StringReplaceHandler {

  @Override
  public Optional<String> replace(String oldNeedle, String newNeedle, String haystack) {
    String oldClassName = DeclarationHandlerUtils.getSimpleClassName(oldNeedle);
    String newClassName = DeclarationHandlerUtils.getSimpleClassName(newNeedle);

    String regex = String.format("^ ((private|public|protected)\\s+)?%s\\s*\\(", oldClassName);

    Pattern pattern = Pattern.compile(regex);

    // A leading space is added because the pattern begins with ^ and a space. A match at 0 has
    // that space stripped again before it is used to rewrite the original line.
    return getMatches(String.format(" %s", haystack.trim()), pattern)
        .stream()
        .findFirst()
        .map(match -> match.start() == 0 ? match.text().substring(1) : match.text())
        .map(match -> haystack.replaceFirst(
            sanitizeRegex(match),
            replaceAllWithoutAddingPackageName(oldClassName, newClassName, match)))
        .filter(updated -> !updated.equals(haystack));
  }
}
