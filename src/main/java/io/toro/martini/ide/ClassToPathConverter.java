/*
 * Maps a loaded class to the path of its source or class file, using the code source location it
 * was loaded from. Classes from a jar resolve to the .class entry inside a jar file system, which
 * is reused if already open. Classes from a directory prefer a .groovy file, then .java, then fall
 * back to .class. Any failure is logged and yields null, as does a class with no code source.
 */
package io.toro.martini.ide;

import java.io.File;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.HashMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ClassToPathConverter implements Function<Class, Path> {

  private static final Logger logger = LoggerFactory.getLogger(ClassToPathConverter.class);

  @Override
  public Path apply(Class clazz) {
    // Dots become the platform separator before an extension is appended, so a.b.C becomes a/b/C
    // on Unix.
    String classFileName = clazz.getName().replace('.', File.separatorChar);

    try {
      final CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();

      if (codeSource == null) {
        return null;
      }

      String location = codeSource.getLocation().getPath();

      if (isJar(location)) {
        final FileSystem fileSystem = getFileSystem(location);
        if (fileSystem == null) {
          logger.error("Failed to retrieve jar [" + location + "]");
          return null;
        }

        return fileSystem.getPath(classFileName.concat(".class"));
      } else {
        // The location is converted through its URI here, so escaped characters in a directory
        // path are decoded.
        final Path baseDir = Paths.get(codeSource.getLocation().toURI());

        final Path groovyExtension = baseDir.resolve(classFileName.concat(".groovy"));
        if (java.nio.file.Files.exists(groovyExtension)) {
          return groovyExtension;
        }

        final Path javaExtension = baseDir.resolve(classFileName.concat(".java"));
        if (java.nio.file.Files.exists(javaExtension)) {
          return javaExtension;
        }

        return baseDir.resolve(classFileName.concat(".class"));
      }
    } catch (Throwable e) {
      logger.error("Failed to retrieve class [" + clazz + "] location", e);
      return null;
    }
  }

  private FileSystem getFileSystem(String location) throws Exception {
    final URI classJar = URI.create("jar:file:" + location);
    try {
      // Opening a second file system for the same jar URI throws, so an existing one is reused and
      // a new one is created only when none is open.
      return FileSystems.getFileSystem(classJar);
    } catch (FileSystemNotFoundException e) {
      return FileSystems.newFileSystem(classJar, new HashMap<>());
    }
  }

  private boolean isJar(String location) {
    return location.endsWith(".jar");
  }
}
