/*
 * Binds JSON paths in a Flux document to listeners that record namespace usages. These cover model
 * references in properties, inputs and outputs; className, name and namespace values on state
 * actions; and Groovy code in gloovy steps and set expressions. Each match goes through the base
 * class's addUsage. That calls getRange, which turns the index of the enclosing state into a line
 * number.
 */
package io.toro.martini.ide;

import io.toro.martini.GroovyCompilerEngine;

import java.nio.file.Path;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsfr.json.ParsingContext;
import org.jsfr.json.SurfingConfiguration;
import org.jsfr.json.TypedJsonPathListener;

/**
 * {@link JsonSurferConfigurer} for configuring Json surfing for the Flux files so that the namespace usages
 * are captured.
 *
 */
final class FluxServiceFileSurferConfigurer extends ServiceFileJsonConfigurer {
  /**
   * Matches the state element at the start of a JSON path, for example "$.states[12]"; getRange
   * reads the index from it.
   */
  private final Pattern states = Pattern.compile("\\$\\.states\\[[0-9]+]");

  FluxServiceFileSurferConfigurer(Function<String, Path> namespaceConverter,
                                  GroovyCompilerEngine compilerEngine) {
    super(compilerEngine, namespaceConverter);
  }

  @Override
  public void configure(JsonSurfingConfiguration<Path> surfingConfiguration) {
    SurfingConfiguration.Builder config = surfingConfiguration.builder();

    config.bind("$..gloopProperties[*]", Map.class, createMatcher("reference"));
    config.bind("$.input[*]", Map.class, createMatcher("reference"));
    config.bind("$.output[*]", Map.class, createMatcher("reference"));

    // The same action path is bound once for each key that may hold a namespace, so className,
    // name, namespace and gloovyScript are each checked on every action.
    config.bind("$.states[*].action", Map.class, createMatcher("className"));

    config.bind("$.states[*].action", Map.class, createMatcher("name"));
    config.bind("$.states[*].action", Map.class, createMatcher("namespace"));
    config.bind("$.states[*].action", Map.class, createGroovySnippetMatcher("gloovy", "gloovyScript"));

    // Set expressions in action lines, inputs and outputs hold Groovy code, so they go through the
    // snippet matcher rather than a plain key lookup.
    config.bind("$.states[*].action.lines[*]", Map.class, createGroovySnippetMatcher("set", "expression"));
    config.bind("$.states[*].action.inputs[*]", Map.class, createGroovySnippetMatcher("set", "expression"));
    config.bind("$.states[*].action.outputs[*]", Map.class, createGroovySnippetMatcher("set", "expression"));
    config.bind("$.states[*].input[*]", Map.class, createMatcher("reference"));
    config.bind("$.states[*].output[*]", Map.class, createMatcher("reference"));

    config.bind("$.states[*].action.inputModel[*]", Map.class, createMatcher("reference"));
    config.bind("$.states[*].action.outputModel[*]", Map.class, createMatcher("reference"));
  }

  private TypedJsonPathListener createMatcher(String nameKey) {
    return new MapNamespaceUsageJsonPathListener("type", nameKey) {
      @Override
      protected void onMatch(Namespace namespace, String jsonPath, ParsingContext context) {
        FluxServiceFileSurferConfigurer.this.addUsage(namespace, context, jsonPath);
      }
    };
  }

  @Override
  Range getRange(ParsingContext context, Namespace namespace) {
    // The result stays Range.NONE when the name or path is null, or when the path is not inside a
    // state, such as "$.input[0]".
    Range range = Range.NONE;
    String name = namespace.name();
    String jsonPath = context.getJsonPath();
    if (name != null && jsonPath != null) {
      Matcher matcher = states.matcher(jsonPath);
      if (matcher.find()) {
        String match = matcher.group();
        int lineNumber = Integer.parseInt(match.substring(9, match.length() - 1)) + 1;
        range = Range.create(lineNumber, -1, name.length() + 1);
      }

      return range;
    }

    return range;
  }
}
