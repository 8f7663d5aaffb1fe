/*
 * Immutable record of a class name found on a source line. It keeps the original line text and the
 * inclusive column span the name occupies. Equality and hashing cover all four fields.
 */
package io.toro.martini.ide;

import java.util.Objects;

final class Declaration {

  private final int columnStart;
  /**
   * Inclusive last column of the name; modifyLine copies the original line from columnEnd + 1
   * onward.
   */
  private final int columnEnd;
  private final String className;
  private final String originalLine;

  /**
   * Only className and originalLine are null-checked. Columns are stored as given without range
   * checks, and may be -1 when getDeclaration's indexOf finds nothing.
   */
  Declaration(String originalLine, String className, int columnStart, int columnEnd) {
    this.className = Objects.requireNonNull(className, "className is null");
    this.originalLine = Objects.requireNonNull(originalLine, "originalLine is null");
    this.columnStart = columnStart;
    this.columnEnd = columnEnd;
  }

  int columnStart() {
    return columnStart;
  }

  int columnEnd() {
    return columnEnd;
  }

  String className() {
    return className;
  }

  String originalLine() {
    return originalLine;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Declaration)) return false;

    Declaration that = (Declaration) o;

    return columnStart == that.columnStart
        && columnEnd == that.columnEnd
        && className.equals(that.className)
        && originalLine.equals(that.originalLine);
  }

  @Override
  public int hashCode() {
    return Objects.hash(columnStart, columnEnd, className, originalLine);
  }

  @Override
  public String toString() {
    return "Declaration{" +
        "columnStart=" + columnStart +
        ", columnEnd=" + columnEnd +
        ", className='" + className + '\'' +
        ", originalLine='" + originalLine + '\'' +
        '}';
  }
}
