/*
 * Renames a class where its simple name directly follows the configured keyword, rewriting only
 * the class name inside the first matching text.
 */
package io.toro.martini.ide;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

final class ClassIdentifierReplaceHandler extends StringReplaceHandler {

  private final String identifier;

  ClassIdentifierReplaceHandler(String identifier) {
    this.identifier = Objects.requireNonNull(identifier, "identifier is null");
  }

  @Override
  public Optional<String> replace(String oldNeedle, String newNeedle, String haystack) {
    String oldClassName = DeclarationHandlerUtils.getSimpleClassName(oldNeedle);

    // The negative lookahead rejects a following word or dollar character, so renaming Foo leaves
    // FooBar alone; e.g. with identifier class, the text class Foo matches but class FooBar does
    // not.
    String regex = String.format("%s\\s+%s(?![\\w$])", identifier, oldClassName);

    return getMatches(haystack, Pattern.compile(regex))
        .stream()
        .findFirst()
        .map(Match::text)
        .map(match -> haystack.replace(match,
            match.replace(oldClassName, DeclarationHandlerUtils.getSimpleClassName(newNeedle))))
        .filter(updated -> !updated.equals(haystack));
  }
}
