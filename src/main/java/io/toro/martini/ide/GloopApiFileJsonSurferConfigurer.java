/*
 * Records each operation string in an API document as a Gloop service usage of the .gloop file its
 * namespace converts to. An operation may sit in the operations array or in any operationLocation
 * field. Each usage carries the JSON path as its location and no range. It goes into the per-parse
 * usage map held by NamespaceUsageJsonPathListener.
 */
package io.toro.martini.ide;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.function.Function;

import org.jsfr.json.ParsingContext;
import org.jsfr.json.SurfingConfiguration;
import org.jsfr.json.TypedJsonPathListener;

final class GloopApiFileJsonSurferConfigurer implements JsonSurferConfigurer<Path> {

  private final Function<String, Path> namespaceConverter;

  GloopApiFileJsonSurferConfigurer(Function<String, Path> namespaceConverter) {
    this.namespaceConverter = Objects.requireNonNull(namespaceConverter, "namespaceConverter is null");
  }

  @Override
  public void configure(JsonSurfingConfiguration<Path> surfingConfiguration) {
    SurfingConfiguration.Builder config = surfingConfiguration.builder();
    TypedJsonPathListener<String> matcher = createMatcher();
    config.bind("$.operations[*]", String.class, matcher);
    config.bind("$..operationLocation", String.class, matcher);
  }

  private TypedJsonPathListener<String> createMatcher() {
    return (value, context) -> {
      String location = context.getJsonPath();
      Usage usage = Usage.create(GloopServiceToken.class, location, Range.NONE);

      Path path = namespaceConverter.apply(value);
      // The extension is appended to the whole path string, so a converted path a/b/Svc becomes
      // a/b/Svc.gloop.
      path = Paths.get(path.toString() + ".gloop");
      NamespaceUsageJsonPathListener.getUsages(context).put(path, usage);
    };
  }
}
