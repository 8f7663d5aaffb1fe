/*
 * Immutable outcome of a declaration handler: an optional replacement line, plus flags for
 * skipping the existing line and for moving the cursor.
 */
package io.toro.martini.ide;

import java.util.Objects;

final class DeclarationHandlerResult {

  /**
   * Shared result that skips the existing line and moves the cursor, with no replacement text.
   */
  static final DeclarationHandlerResult SKIP_ALL = create(true, true);

  final boolean skipExistingLine;
  final boolean moveCursor;
  final String replacementLine;

  private DeclarationHandlerResult(String replacementLine, boolean skipExistingLine,
      boolean moveCursor) {
    this.replacementLine = replacementLine;
    this.skipExistingLine = skipExistingLine;
    this.moveCursor = moveCursor;
  }

  /**
   * In this variant the replacement line is null. Equality treats two null replacements as equal
   * through Objects.equals.
   */
  static DeclarationHandlerResult create(boolean skipExistingLine, boolean moveCursor) {
    return new DeclarationHandlerResult(null, skipExistingLine, moveCursor);
  }

  static DeclarationHandlerResult create(String replacementLine, boolean skipExistingLine,
      boolean moveCursor) {
    return new DeclarationHandlerResult(replacementLine, skipExistingLine, moveCursor);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof DeclarationHandlerResult)) return false;
    DeclarationHandlerResult that = (DeclarationHandlerResult) o;
    return skipExistingLine == that.skipExistingLine
        && moveCursor == that.moveCursor
        && Objects.equals(replacementLine, that.replacementLine);
  }

  @Override
  public int hashCode() {
    return Objects.hash(skipExistingLine, moveCursor, replacementLine);
  }
}
