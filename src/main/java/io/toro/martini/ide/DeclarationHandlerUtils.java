/*
 * Static string helpers for import and package lines. They split qualified names into package and
 * simple name, and normalise a raw line by dropping comments and the whitespace inside the name.
 * They also locate the name's column span so it can be spliced out and replaced. getDeclaration
 * runs cleanupLine and then getClassName, and modifyLine consumes the resulting Declaration.
 */
package io.toro.martini.ide;

final class DeclarationHandlerUtils {

  private DeclarationHandlerUtils() {
    throw new AssertionError("Can't do");
  }

  static String getSimpleClassName(String className) {
    if (isInDefaultPackage(className)) {
      return className;
    }

    return className.substring(className.lastIndexOf(".") + 1);
  }

  static String getPackageName(String className) {
    if (isInDefaultPackage(className)) {
      return "";
    }

    return className.substring(0, className.lastIndexOf("."));
  }

  static boolean isInDefaultPackage(String className) {
    return !className.contains(".");
  }

  static String getClassName(String importLine) {
    // For a static import of a member the member name is dropped, e.g. import static a.B.m gives
    // a.B. A wildcard such as a.B.* is returned whole.
    if (importLine.startsWith("import static")) {
      String className = importLine.replaceFirst("import static", "").trim();

      if (!className.endsWith("*") && !isInDefaultPackage(className)) {
        className = className.substring(0, className.lastIndexOf("."));
      }

      return className;
    } else {
      final String[] identifiers = new String[]{"import", "package"};

      for (String identifier : identifiers) {
        if (importLine.startsWith(identifier)) {
          return importLine.replaceFirst(identifier, "").trim();
        }
      }
    }

    // Lines that start with neither import nor package give null.
    return null;
  }

  static String cleanupLine(String line) {
    // Block comments are removed and whitespace runs shortened before the line comment is cut, so
    // a // inside a block comment does not truncate the line.
    String cleanLine = line.replaceAll("/\\*([\\S\\s]+?)\\*/", "").replaceAll("[\\s]{2,}", " ");
    if (cleanLine.contains("//")) {
      cleanLine = cleanLine.substring(0, cleanLine.indexOf("//"));
    }

    if (cleanLine.contains("import static ")) {
      // The offsets 7, 7 and 8 are the lengths of static, import and package, each with its
      // trailing space. All whitespace after the keyword is removed, so a. b .C becomes a.b.C.
      cleanLine = "import static "
          + cleanLine.substring(
          cleanLine.indexOf("static ") + 7).replaceAll("\\s", "");
    } else if (cleanLine.contains("import ")) {
      cleanLine = "import "
          + cleanLine.substring(
          cleanLine.indexOf("import ") + 7).replaceAll("\\s", "");
    } else if (cleanLine.contains("package ")) {
      cleanLine = "package "
          + cleanLine.substring(
          cleanLine.indexOf("package ") + 8).replaceAll("\\s", "");
    }

    return cleanLine.trim();
  }

  static Declaration getDeclaration(String line) {
    String cleanLine = cleanupLine(line);

    String className = getClassName(cleanLine);
    if (className == null) {
      return null;
    }

    String originalLine = line;
    if (originalLine.contains("//")) {
      originalLine = originalLine.substring(0, originalLine.lastIndexOf("//"));
    }

    String[] parts = className.split("\\.");

    String startMarker = parts[0];
    String endMarker = parts[parts.length-1];
    // For a static wildcard import the span ends at the class before the star, e.g. import static
    // a.B.* ends at B.
    if (cleanLine.contains("static") && endMarker.equals("*")) {
      endMarker = parts[parts.length-2];
    }

    // Columns are measured on the line with its trailing line comment cut off, but the full line
    // is stored. The start is the first occurrence of the first name segment, and the end is the
    // inclusive last character of the last segment.
    return new Declaration(line,
        className,
        originalLine.indexOf(startMarker),
        originalLine.lastIndexOf(endMarker) + endMarker.length() - 1);
  }

  static String modifyLine(Declaration importDeclaration, String replacement) {
    String originalLine = importDeclaration.originalLine();

    // Keeps the text before columnStart and after the inclusive columnEnd; e.g. import a.Foo; has
    // span 7..11, so replacement b.Bar gives import b.Bar;.
    return new StringBuilder(originalLine.substring(0, importDeclaration.columnStart()))
        .append(replacement)
        .append(originalLine.substring(importDeclaration.columnEnd() + 1))
        .toString();
  }
}
