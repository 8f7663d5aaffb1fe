package io.toro.martini.ide;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/**
 * {@link StringReplaceHandler} for replacing enclosed texts.
 *
 */
final class EnclosedStringReplaceHandler extends StringReplaceHandler {
  private final Predicate<String> filter;
  private final char startChar, endChar;

  EnclosedStringReplaceHandler(char startChar, char endChar) {
    // With the default filter no enclosed part is skipped, so every part is rewritten.
    this(startChar, endChar, s -> false);
  }

  EnclosedStringReplaceHandler(char startChar, char endChar, Predicate<String> filter) {
    this.startChar = startChar;
    this.endChar = endChar;
    this.filter = Objects.requireNonNull(filter, "filter is null");
  }

  @Override
  public Optional<String> replace(String oldNeedle, String newNeedle, String haystack) {
    String newContent = haystack;
    // Parts come back as a set, so a repeated part is handled once; String.replace below still
    // rewrites every occurrence of it in the content.
    Set<String> operators = getParts(haystack, startChar, endChar);
    for (String operator : operators) {
      if (filter.test(operator)) {
        continue;
      }

      String newOperator = replaceAllWithoutAddingPackageName(oldNeedle, newNeedle, operator);
      newContent = newContent.replace(operator, newOperator);
    }
    // An empty result means nothing changed, including when no enclosed parts were found.
    return newContent.equals(haystack) ? Optional.empty() : Optional.of(newContent);
  }

  /**
   * Gets the outermost enclosed texts. E.g. "someMethod(an(Object))", when start is '(', and end is ')', a
   * set would be returned, containing ["(an(Object))"].
   *
   * @param text the text to be parsed
   * @param start the starting char
   * @param end the ending char
   *
   * @return the enclosed parts of the string
   */
  private Set<String> getParts(String text, char start, char end) {
    // A bare pair such as "()" holds nothing to rename, so it is never returned as a part.
    final String emptyPart = String.valueOf(start) + end;
    final Set<String> parts = new HashSet<>();
    // Nesting depth; an inner start char raises it, so only the outermost pair brings it back to
    // zero.
    final AtomicInteger stackLevel = new AtomicInteger(0);
    final char[] chars = text.toCharArray();

    StringBuilder stringBuilder = new StringBuilder();
    for (char currentChar : chars) {
      if (currentChar == start) {
        stackLevel.incrementAndGet();
      }

      // The depth rises before this check and falls after it, so both delimiters end up in the
      // part, e.g. "(an(Object))".
      if (stackLevel.get() > 0) {
        stringBuilder.append(currentChar);
      }

      if (currentChar == end) {
        stackLevel.decrementAndGet();
      }

      // Depth is also zero for every char outside a pair; the builder is empty then and nothing is
      // added.
      if (stackLevel.get() == 0) {
        String part = stringBuilder.toString();
        if (!part.isEmpty() && !part.equals(emptyPart)) {
          parts.add(part);
        }

        stringBuilder = new StringBuilder();
      }
    }

    return parts;
  }
}
