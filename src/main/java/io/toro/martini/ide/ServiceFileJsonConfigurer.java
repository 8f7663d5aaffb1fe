/*
 * Collects Groovy class usages from string snippets in a parsed JSON service file and records each
 * one against the file path of the used class. createGroovySnippetMatcher builds a JSON path
 * listener that, for each map of the wanted type, compiles the snippet with the Groovy compiler
 * engine, lists the classes it uses and hands each to addUsage. addUsage turns the namespace name
 * into a path through the supplied converter, adds the type's extension and stores the usage in
 * the per-context usage map, with its range from the subclass's getRange. A static predicate tests
 * JSON paths ending in a gloovyScript or expression key.
 */
package io.toro.martini.ide;

import com.google.common.collect.ImmutableList;
import com.jayway.jsonpath.JsonPath;

import io.toro.martini.GroovyCompilerEngine;
import io.toro.martini.ReadOnlyClassNode;
import io.toro.martini.ReadOnlyModuleNode;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jsfr.json.ParsingContext;
import org.jsfr.json.TypedJsonPathListener;

abstract class ServiceFileJsonConfigurer implements JsonSurferConfigurer<Path> {

    private static final List<String> FILTERED_TYPES = ImmutableList.of("gloovyScript", "expression");
    /**
     * Matches an opening parenthesis followed later on the same line by a closing one. Snippets
     * without such a pair are never compiled.
     */
    private static final Pattern METHOD_CHECKER = Pattern.compile("\\((.)*\\)");
    /**
     * Builds a filter that drops any class whose simple name equals the given text. It is applied
     * with the whole snippet text.
     */
    private static final Function<String, Predicate<ReadOnlyClassNode>> CLASS_FILTER =
            className -> node -> !node.getNameWithoutPackage().equals(className);

    private final GroovyCompilerEngine compilerEngine;
    private final Function<String, Path> namespaceConverter;

    ServiceFileJsonConfigurer(final GroovyCompilerEngine compilerEngine,
            final Function<String, Path> namespaceConverter) {
        this.compilerEngine = Objects.requireNonNull(compilerEngine, "compilerEngine is null");
        this.namespaceConverter = Objects.requireNonNull(namespaceConverter, "namespaceConverter is null");
    }

    abstract Range getRange(final ParsingContext context, final Namespace namespace);

    TypedJsonPathListener<Map> createGroovySnippetMatcher(final String typeValue, final String keyValue) {
        return (Map parameters, ParsingContext context) -> {
            // Null maps stop here, and so do set entries that isSetExpressionEvaluated rejects.
            if (parameters == null || !isSetExpressionEvaluated(parameters)) {
                return;
            }
            final Object type = parameters.get("type");
            if (type == null || !type.equals(typeValue)) {
                return;
            }
            final Object text = parameters.get(keyValue);
            if (text instanceof String) {
                final String actualText = (String) text;
                if (!METHOD_CHECKER.matcher(actualText).find()) {
                    return;
                }
                try {
                    // Any Throwable from compiling or recording is swallowed below, so a failing
                    // snippet stops only its own processing and not the parse.
                    final ReadOnlyModuleNode moduleNode = compilerEngine.resolveAst(actualText, true);
                    getNamespaces(moduleNode, CLASS_FILTER.apply(actualText)).forEach(namespace -> {
                        // The usage path is the listener's current path with "." and the key
                        // appended, so it points at the snippet field itself.
                        final String jsonPath = context.getJsonPath().concat(".")
                                .concat(keyValue);
                        addUsage(namespace, context, jsonPath);
                    });
                } catch (final Throwable th) {
                    // Snippets that can't be resolved are skipped
                }
            }
        };
    }

    void addUsage(final Namespace namespace, final ParsingContext context, final String jsonPath) {
        final String name = namespace.name();
        final NamespaceType namespaceType = namespace.type();
        final Usage usage = Usage.create(namespaceType.getTokenClass(),
                jsonPath,
                getRange(context, namespace));
        // The extension is appended to the converted path's string, so a converter result a/b/Foo
        // with extension groovy becomes a/b/Foo.groovy.
        Path path = namespaceConverter.apply(name);
        path = Paths.get(path.toString() + "." + namespaceType.getExtension());
        NamespaceUsageJsonPathListener.getUsages(context).put(path, usage);
    }

    private Set<Namespace> getNamespaces(final ReadOnlyModuleNode node, final Predicate<ReadOnlyClassNode> filter) {
        // Each class the module reports under the filter becomes a GROOVY namespace, and
        // collecting to a set drops equal namespaces.
        return node.getAllClassesUsage(filter).stream()
                .map(classNode -> Namespace.create(classNode.getName(), NamespaceType.GROOVY))
                .collect(Collectors.toSet());
    }

    /**
     * Entries whose type is not "set" always pass. A set entry passes only when its evaluate value
     * is present and not equal to the string "false".
     */
    private boolean isSetExpressionEvaluated(final Map<String, Object> parameters) {
        final Object typeParameter = parameters.get("type");
        final Object evaluateParameter = parameters.get("evaluate");
        if (typeParameter == null || !typeParameter.equals("set")) {
            return true;
        }
        return evaluateParameter != null && !evaluateParameter.equals("false");
    }

    /**
     * Returns true for a null haystack, a null JSON path or path string, or a path whose last
     * segment is ['gloovyScript'] or ['expression']. Any other path gives false.
     */
    static Predicate<JsonHaystack> filterGloovyStepAndSetExpression() {
        return jsonHaystack -> {
            if (jsonHaystack == null) {
                return true;
            }
            final JsonPath jsonPath = jsonHaystack.getJsonPath();
            if (jsonPath == null) {
                return true;
            }
            final String path = jsonPath.getPath();
            if (path == null) {
                return true;
            }
            for (String filteredType : FILTERED_TYPES) {
                if (path.endsWith("['" + filteredType + "']")) {
                    return true;
                }
            }
            return false;
        };
    }
}
