/*
 * Binds JSON paths in a Gloop function document to listeners that record namespace usages and
 * count steps to derive line numbers. A random prefix is saved once into the parsing context. Each
 * blockType or step match then advances a counter in lineNumberHandler under the key
 * "prefix:path", and getRange reads the count for the same key to place a usage. It captures model
 * references, set expressions, invoke targets (className, name, namespace, templateName) and
 * gloovy scripts, finding steps under steps, children, catch and finally at any depth.
 */
package io.toro.martini.ide;

import io.toro.martini.GroovyCompilerEngine;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.jsfr.json.ParsingContext;
import org.jsfr.json.SurfingConfiguration;
import org.jsfr.json.TypedJsonPathListener;
import org.jsfr.json.compiler.JsonPathCompiler;
import org.jsfr.json.path.JsonPath;

/**
 * {@link JsonSurferConfigurer} for configuring Json surfing for the GloopFunction files so that the namespace usages
 * are captured.
 *
 */
final class GloopFunctionFileJsonSurferConfigurer extends ServiceFileJsonConfigurer {
  /**
   * Context key under which the per-parse prefix is stored.
   */
  private static final String IDENTIFIER = "__lineNumberIdentifier";
  /**
   * One handler holds the counts for this configurer's lifetime. Keys built under different
   * configure calls carry different random prefixes.
   */
  private final LineNumberHandler<String> lineNumberHandler;

  GloopFunctionFileJsonSurferConfigurer(Function<String, Path> namespaceConverter,
                                        GroovyCompilerEngine compilerEngine) {
    super(compilerEngine, namespaceConverter);
    lineNumberHandler = new GloopLineNumberHandler();
  }

  @Override
  public void configure(JsonSurfingConfiguration<Path> surfingConfiguration) {
    SurfingConfiguration.Builder config = surfingConfiguration.builder();

    String uniqueKey = UUID.randomUUID().toString();
    // raw type, as this listener is bound to both String and Map values
    TypedJsonPathListener lineNumberListener = (value, context) -> {
      // Saving first guarantees the prefix exists before getKey reads it; otherwise the key would
      // start with "null:".
      saveKey(uniqueKey, context);
      // getKey drops the leading "$." from the path, so "$.steps[0]" is counted under
      // "prefix:steps[0]".
      lineNumberHandler.incrementLineNumber(getKey(context.getJsonPath(), context));
    };
    config.bind("$..blockType", String.class, lineNumberListener);

    TypedJsonPathListener<Map> referenceMatcher = createMatcher("reference");
    config.bind("$.input[*]", Map.class, referenceMatcher);
    config.bind("$.output[*]", Map.class, referenceMatcher);
    config.bind("$..variables[*]", Map.class, referenceMatcher);
    config.bind("$..gloopProperties[*]", Map.class, referenceMatcher);

    TypedJsonPathListener<Map> snippetMatcher = createGroovySnippetMatcher("set", "expression");
    config.bind("$..lines[*]", Map.class, snippetMatcher);
    config.bind("$..inputs[*]", Map.class, snippetMatcher);
    config.bind("$..outputs[*]", Map.class, snippetMatcher);

    TypedJsonPathListener<Map> invokeCode = createMatcher("className");
    TypedJsonPathListener<Map> invokeGloop = createMatcher("name");
    TypedJsonPathListener<Map> invokeFlux = createMatcher("namespace");
    TypedJsonPathListener<Map> invokeTemplate = createMatcher("templateName");
    TypedJsonPathListener<Map> gloovyScript = createGroovySnippetMatcher("gloovy", "gloovyScript");

    JsonPath[] steps = {
        JsonPathCompiler.compile("$..steps[*]"),
        JsonPathCompiler.compile("$..children[*]"),
        JsonPathCompiler.compile("$..catch[*]"),
        JsonPathCompiler.compile("$..finally[*]"),
    };

    // Each step path gets all five invoke and gloovy matchers plus the line counter, so every step
    // is both searched for usages and counted.
    for (JsonPath step : steps) {
      config.bind(step, Map.class, invokeCode);
      config.bind(step, Map.class, invokeGloop);
      config.bind(step, Map.class, invokeFlux);
      config.bind(step, Map.class, invokeTemplate);
      config.bind(step, Map.class, gloovyScript);
      config.bind(step, Map.class, lineNumberListener);
    }
  }

  private TypedJsonPathListener createMatcher(String nameKey) {
    return new MapNamespaceUsageJsonPathListener("type", nameKey) {
      @Override
      protected void onMatch(Namespace namespace, String jsonPath, ParsingContext context) {
        GloopFunctionFileJsonSurferConfigurer.this.addUsage(namespace, context, jsonPath);
      }
    };
  }

  @Override
  Range getRange(ParsingContext context, Namespace namespace) {
    Range range = Range.NONE;
    String name = namespace.name();
    // The lookup uses the same key the counter used for this path. A result of -1 means no count
    // was stored, and the range stays NONE.
    int lineNumber = lineNumberHandler.getLineNumber(getKey(context.getJsonPath(), context));
    if (lineNumber != -1) {
      // The length is the name plus one; for example, the name "a.b.C" gives 6.
      range = Range.create(lineNumber, -1, name.length() + 1);
    }

    return range;
  }

  private String getKey(String jsonPath, ParsingContext context) {
    return String.format("%s:%s", context.load(IDENTIFIER, String.class), jsonPath.substring(2));
  }

  private void saveKey(String prefix, ParsingContext context) {
    // Saved only once per context, so all keys in one parse share the first prefix even though the
    // listener offers its own prefix on every match.
    if (!isKeySet(context)) {
      context.save(IDENTIFIER, prefix);
    }
  }

  private boolean isKeySet(ParsingContext context) {
    return context.load(IDENTIFIER, String.class) != null;
  }

}
