/*
 * Drives the refactoring service end to end against a temporary copy of a sample project, so the
 * source tree passed in is left as it was. It builds the service from a path-to-namespace
 * converter and an in-memory index, indexes the copy, prints the usages of one Groovy class and
 * one Gloop model, and then renames both. Snapshots of every file's content, taken before and
 * after the renames, are compared to report which files are gone, new or changed.
 */
package io.toro.martini.ide.example;

import com.google.common.base.Converter;

import io.toro.martini.GroovyCompilerEngine;
import io.toro.martini.ide.CodeRefactoringServiceFactory;
import io.toro.martini.ide.GloopModelToken;
import io.toro.martini.ide.GloopModelUsageFunction;
import io.toro.martini.ide.GroovyClassToken;
import io.toro.martini.ide.GroovyUsageFunction;
import io.toro.martini.ide.NamespaceConverter;
import io.toro.martini.ide.NamespaceUsageIndexRepository;
import io.toro.martini.ide.PackageAwareNamespaceConverter;
import io.toro.martini.ide.RefactoringService;
import io.toro.martini.ide.Usage;
import io.toro.martini.ide.UsageFunction;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

/**
 * Plays Martini's part: copies a sample tree, indexes it, prints usages, renames a class and a model, and prints
 * the files that changed.
 */
public final class RefactoringExample {

  public static void main(String[] args) throws IOException {
    // toRealPath resolves symbolic links in the temporary directory, so the paths the service
    // builds from it and the paths the walks below produce share one root form for relativize.
    Path project = Files.createTempDirectory("martini-example").toRealPath();
    FileUtils.copyDirectory(Paths.get(args.length > 0 ? args[0] : "example/project").toFile(), project.toFile());

    // The service keys its index by path, while the memory store is keyed by string; the reverse
    // converter maps each path needle to its namespace string before it reaches the store.
    Converter<String, Path> namespace = new PackageAwareNamespaceConverter(new NamespaceConverter(project));
    CodeRefactoringServiceFactory factory = new CodeRefactoringServiceFactory(project,
        new NamespaceUsageIndexRepository(new MemoryUsageIndexRepository(), namespace.reverse()));
    factory.setCompilerEngine(new GroovyCompilerEngine(project));
    RefactoringService service = factory.create();

    // Indexing has to come before find or replace, because both read only what the index holds.
    service.index(project);
    System.out.println("Indexed " + project);
    print(project, "com.foo.Bar", service.find(GroovyClassToken.of("com.foo.Bar")), new GroovyUsageFunction());
    print(project, "com.acme.Person", service.find(GloopModelToken.of("com.acme.Person")), new GloopModelUsageFunction());

    // This snapshot is taken before the renames; comparing it with the one taken after is what
    // shows a moved file as one gone entry plus one new entry.
    Map<Path, String> before = read(project);
    service.replace(GroovyClassToken.of("com.foo.Bar"), GroovyClassToken.of("com.baz.Qux"));
    service.replace(GloopModelToken.of("com.acme.Person"), GloopModelToken.of("com.acme.People"));
    System.out.println("\nRenamed com.foo.Bar to com.baz.Qux and com.acme.Person to com.acme.People");
    Map<Path, String> after = read(project);
    // A renamed class's file moves, so its old path is reported here as gone and its new path is
    // reported below as new.
    before.keySet().stream().filter(file -> !after.containsKey(file))
        .forEach(file -> System.out.println("  gone:    " + project.relativize(file)));
    after.forEach((file, content) -> {
      if (!before.containsKey(file)) {
        System.out.println("  new:     " + project.relativize(file));
      } else if (!before.get(file).equals(content)) {
        System.out.println("  changed: " + project.relativize(file));
      }
    });
    System.out.println("\n" + project.relativize(project.resolve("com/bar/User.groovy")) + " now reads:");
    System.out.println(after.get(project.resolve("com/bar/User.groovy")));
    // find returns one root usage per file, so size counts the files that now use the new name.
    System.out.println("Usages of com.baz.Qux: " + service.find(GroovyClassToken.of("com.baz.Qux")).size() + " files");
  }

  /**
   * Each root stands for one file; the usage function narrows it to the given needle and returns
   * null when nothing matches, and such files are skipped.
   */
  private static void print(Path project, String needle, Iterable<Usage> roots, UsageFunction<String> filter) {
    System.out.println("\nUsages of " + needle + ":");
    for (Usage root : roots) {
      Usage filtered = filter.apply(needle, root);
      if (filtered != null) {
        System.out.println("  " + project.relativize(Paths.get(filtered.location())));
        // The child usages are printed indented under their file, with surrounding whitespace
        // trimmed from their locations.
        filtered.usages().forEach(usage -> System.out.println("      " + usage.location().trim()));
      }
    }
  }

  private static Map<Path, String> read(Path project) throws IOException {
    // TreeMap keeps the paths sorted, so the change report always prints in path order.
    Map<Path, String> files = new TreeMap<>();
    try (Stream<Path> paths = Files.walk(project)) {
      // Iterating through a method-reference Iterable instead of forEach lets readAllBytes throw
      // its checked IOException out of read; try-with-resources closes the walk's directory
      // handles.
      for (Path file : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
        files.put(file, new String(Files.readAllBytes(file), "UTF-8"));
      }
    }
    return files;
  }
}
