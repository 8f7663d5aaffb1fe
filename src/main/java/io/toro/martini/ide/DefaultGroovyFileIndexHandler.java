/*
 * Indexes a parsed Groovy module into usages keyed by the source file they refer to. The main
 * class declaration and its constructors are found by scanning source lines for the class name,
 * and are marked as self references. Every other referenced class node is recorded at its own line
 * and columns, unless it is the main class, primitive or in a blacklisted package. Paths come from
 * package and simple name under the base directory, with nested classes folded into their outer
 * file. Classes whose file is missing are dropped unless their package is whitelisted.
 */
package io.toro.martini.ide;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import io.toro.martini.GroovyCompilerEngine;
import io.toro.martini.ReadOnlyASTNode;
import io.toro.martini.ReadOnlyClassNode;
import io.toro.martini.ReadOnlyConstructorNode;
import io.toro.martini.ReadOnlyModuleNode;
import io.toro.martini.ReadOnlySourceUnit;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DefaultGroovyFileIndexHandler extends GroovyFileIndexHandler {

  private static final Logger logger = LoggerFactory.getLogger(DefaultGroovyFileIndexHandler.class);

  /**
   * A class node is skipped when its package starts with one of these names plus a dot; e.g.
   * java.util matches java, but javafoo.x does not.
   */
  private static final List<String> BLACKLISTED_PACKAGES = ImmutableList.of("java",
      "groovy",
      "javax",
      "com.torocloud");

  /**
   * These are plain prefix matches without a dot. Classes in these packages keep their computed
   * path even when no such file exists.
   */
  private static final List<String> WHITELISTED_PACKAGES = ImmutableList.of("io.toro.martini",
      "org.apache.commons.codec.digest",
      "org.apache.commons.lang3",
      "org.codehaus.groovy.runtime");

  private final Path baseDirectory;

  DefaultGroovyFileIndexHandler(UsageIndexRepository<Path> repository,
      GroovyCompilerEngine compilerEngine, Path baseDirectory) {
    super(repository, compilerEngine);
    this.baseDirectory = Objects.requireNonNull(baseDirectory, "baseDirectory is null");
  }

  @Override
  Multimap<Path, Usage> doFindUsages(Path haystack,
      ReadOnlyModuleNode node) {
    Multimap<Path, Usage> usageMap = LinkedHashMultimap.create();

    // The file's base name is taken as the main class name, e.g. Foo for pkg/Foo.groovy.
    String className = FilenameUtils.getBaseName(haystack.toString());

    ReadOnlyClassNode mainClassNode = node.getMainClassNode();
    ReadOnlySourceUnit context = node.getContext();

    final Path mainClassLocation = getClassLocation(mainClassNode);

    // Declarations are recorded only when the main class maps to an existing or whitelisted file.
    if (mainClassLocation != null) {
      // Get main class usage
      getMainClass(className, mainClassNode, context)
          // Mark main class declaration for future reference
          .map(this::markSelfReference)
          .ifPresent(mainClassUsage -> usageMap.put(mainClassLocation, mainClassUsage));

      // Get constructors usage
      mainClassNode.getDeclaredConstructors()
          .stream()
          .map(constructor -> getConstructor(className, constructor, context))
          .filter(Optional::isPresent)
          .map(Optional::get)
          // Mark constructor declaration for future reference
          .map(this::markSelfReference)
          .forEach(usage -> usageMap.put(mainClassLocation, usage));
    }

    // A failure while collecting other usages is logged at debug level, and the main-class usages
    // gathered so far are still returned.
    try {
      // Get usages of other classes
      node.getAllClassesUsage()
          .stream()
          // Skip main class definition and ignored classes
          .filter(classNode -> !isMainClassNode(classNode, mainClassNode) && !shouldSkip(classNode))
          .forEach(classUsage -> addClassNodeUsage(classUsage, context, usageMap));
    } catch (Throwable e) {
      logger.debug("Failed to retrieve all class usages of '{}'.", haystack, e);
    }

    return usageMap;
  }

  private void addClassNodeUsage(ReadOnlyClassNode classNode, final ReadOnlySourceUnit context,
      Multimap<Path, Usage> usageMap) {
    Path classLocation = getClassLocation(classNode);

    if (classLocation == null) {
      return;
    }

    String line = getLine(context, classNode.getLineNumber());
    if (line == null) {
      return;
    }

    int columnNumber = classNode.getColumnNumber();
    int lastColumnNumber = classNode.getLastColumnNumber();

    // A node whose last column is not past its first has no usable span and is skipped.
    if (lastColumnNumber > columnNumber) {
      Range range = Range.create(
          classNode.getLineNumber(), columnNumber, lastColumnNumber);

      Usage usage = Usage.create(GroovyClassToken.class, line, range);

      usageMap.put(classLocation, usage);
    }
  }

  private Optional<Usage> getMainClass(String className, ReadOnlyClassNode mainClassNode,
      ReadOnlySourceUnit context) {
    if (context == null || mainClassNode == null) {
      return Optional.empty();
    }

    // Matches any line with a type keyword followed later by the class name. This is a substring
    // match, so Foo also matches a line declaring FooBar.
    String regex = String.format("(.)*(class|interface|enum|trait)(.)*%s(.)*", className);

    return findCorrectLine(regex, mainClassNode, context)
        .flatMap(location -> getUsage(location, className));
  }

  private Optional<Usage> getConstructor(String className, ReadOnlyConstructorNode constructor,
      ReadOnlySourceUnit context) {
    if (constructor == null || context == null) {
      return Optional.empty();
    }

    String regex = String.format("(.)*%s(.)*", className);

    return findCorrectLine(regex, constructor, context)
        .flatMap(location -> getUsage(location, className));
  }

  private Optional<Line> findCorrectLine(String regex, ReadOnlyASTNode astNode,
      ReadOnlySourceUnit context) {
    String line;
    int lineNumber = astNode.getLineNumber();
    int lastLineNumber = astNode.getLastLineNumber();

    // Find a match
    do {
      // Lines are read from the node's first line until one matches or the last line has been
      // read. Because of the post-increment, lineNumber ends one past the line just read.
      line = getLine(context, lineNumber++);
    } while (lineNumber <= lastLineNumber && (line == null || !line.matches(regex)));

    if (line == null || !line.matches(regex)) {
      return Optional.empty();
    }

    return Optional.of(Line.create(lineNumber, line));
  }

  private Optional<Usage> getUsage(Line line, String className) {
    String text = line.content;

    // Only the first occurrence of the name is ranged, with the end at start plus name length;
    // e.g. Foo at column 6 gives 6 to 9.
    int columnStart = text.indexOf(className);

    if (columnStart != -1) {
      int columnEnd = columnStart + className.length();

      Range range = Range.create(line.number - 1, columnStart, columnEnd);

      return Optional.of(Usage.create(GroovyClassToken.class, text, range));
    }

    return Optional.empty();
  }

  private boolean isMainClassNode(ReadOnlyClassNode suspectedClassNode,
      ReadOnlyClassNode mainClassNode) {
    // A node counts as the main class only when both its simple name and its line number equal the
    // main class's.
    return mainClassNode.getNameWithoutPackage()
        .equals(suspectedClassNode.getNameWithoutPackage())
      && mainClassNode.getLineNumber() == suspectedClassNode.getLineNumber();
  }

  private boolean shouldSkip(ReadOnlyClassNode classNode) {
    try {
      // Primitive types are skipped. If resolving the type class throws, the decision falls
      // through to the package check.
      Class typeClass = classNode.getTypeClass();

      if (typeClass.isPrimitive()) {
        return true;
      }
    } catch (Throwable ignored) { }

    final String classNodePackageName = classNode.getPackageName();

    if (classNodePackageName != null &&
        BLACKLISTED_PACKAGES.stream().anyMatch(ignoredPackageName -> classNodePackageName
        .startsWith(ignoredPackageName.concat(".")))) {
      return true;
    }

    return false;
  }

  private String getLine(ReadOnlySourceUnit sourceUnit, int lineNumber) {
    String sample;
    try {
      sample = sourceUnit.getSample(lineNumber, 0, null);
    } catch (Throwable ignored) {
      return null;
    }

    if (sample != null) {
      // A sample can span several lines; only the text before the first line break is kept.
      return sample.replaceFirst("\\R.*", "");
    }

    return null;
  }

  private Path getClassLocation(ReadOnlyClassNode classNode) {
    Path classLocation;

    try {
      final String packageName = classNode.getPackageName();
      String path = classNode.getNameWithoutPackage() + ".groovy";

      if (packageName != null) {
        path = packageName.replace('.', File.separatorChar)
            + File.separatorChar
            + path;
      }

      classLocation = baseDirectory.resolve(path);
    } catch (Throwable e) {
      logger.debug("Could not find source path of class node '{}'. Skipping ...", classNode);
      return null;
    }

    Path truncatedPath = classLocation;

    // Truncate path if it is a nested class
    String location = classLocation.toString();
    // A nested class path such as a/Outer$Inner.groovy is cut at the dollar sign and becomes
    // a/Outer.groovy.
    if (location.contains("$")) {
      final String truncatedName = location.substring(0, location.indexOf('$')) + ".groovy";
      truncatedPath = baseDirectory.resolve(truncatedName);
    }

    final String packageName = classNode.getPackageName();
    final boolean isPackageWhitelisted = packageName != null && WHITELISTED_PACKAGES.stream()
        .anyMatch(pkg -> packageName.startsWith(pkg));

    if (!java.nio.file.Files.exists(truncatedPath) && !isPackageWhitelisted) {
      logger.debug("Class '{}' not found in '{}'. Skipping ...", classNode.getName(),
          truncatedPath.toString());
      return null;
    }

    return truncatedPath;
  }

  private Usage markSelfReference(Usage usage) {
    // The location gains an asterisk prefix, while the type and range are kept unchanged.
    return Usage.create(usage.type(), "*" + usage.location(), usage.range());
  }
}
