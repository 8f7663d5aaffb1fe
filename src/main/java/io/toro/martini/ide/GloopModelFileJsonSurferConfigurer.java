/*
 * Binds JSON path listeners for model files, and each listener records a usage into the per-file
 * multimap taken from the parsing context. Matches come from four places: every gloopProperties
 * entry, read through its "type" and "reference" fields; the top-level reference; every
 * objectClassName, taken as a Groovy class; and the top-level name. The name is recorded as a self
 * reference under the namespace derived from the file's own path. Each matched namespace is turned
 * into a file path with its type's extension appended. filterSelfReference supplies a predicate
 * that other code uses to single out that name node.
 */
package io.toro.martini.ide;

import com.google.common.base.Converter;
import com.google.common.collect.Multimap;
import com.jayway.jsonpath.JsonPath;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.jsfr.json.ParsingContext;
import org.jsfr.json.SurfingConfiguration;
import org.jsfr.json.TypedJsonPathListener;

final class GloopModelFileJsonSurferConfigurer implements JsonSurferConfigurer<Path> {

    private static final NamespaceType NAMESPACE_TYPE = NamespaceType.GLOOP_MODEL;
    private final Converter<String, Path> namespaceConverter;

    GloopModelFileJsonSurferConfigurer(Converter<String, Path> namespaceConverter) {
        this.namespaceConverter = Objects.requireNonNull(namespaceConverter, "namespaceConverter is null");
    }

    public void configure(JsonSurfingConfiguration<Path> surfingConfiguration) {
        SurfingConfiguration.Builder config = surfingConfiguration.builder();
        config.bind("$..gloopProperties[*]", Map.class, createMapMatcher());
        String type = NAMESPACE_TYPE.getText();
        config.bind("$.reference", String.class, createStringMatcher(type));
        // The namespace written in "$.name" is ignored; the reversed converter turns the haystack
        // path into the namespace the file actually occupies.
        config.bind("$.name", String.class, createSelfReferenceMatcher(type, surfingConfiguration.haystack()));
        config.bind("$..objectClassName", String.class, createStringMatcher(NamespaceType.GROOVY.getText()));
    }

    private TypedJsonPathListener createStringMatcher(String type) {
        return new StringNamespaceUsageJsonPathListener(type) {

            @Override
            protected void onMatch(Namespace namespace, String jsonPath, ParsingContext context) {
                addUsage(namespace, jsonPath, getUsages(context));
            }
        };
    }

    private TypedJsonPathListener createMapMatcher() {
        return new MapNamespaceUsageJsonPathListener("type", "reference") {

            @Override
            protected void onMatch(Namespace namespace, String jsonPath, ParsingContext context) {
                addUsage(namespace, jsonPath, getUsages(context));
            }
        };
    }

    private TypedJsonPathListener createSelfReferenceMatcher(String type, Path haystack) {
        return new StringNamespaceUsageJsonPathListener(type) {

            @Override
            protected void onMatch(Namespace namespace, String jsonPath, ParsingContext context) {
                String correctNamespace = namespaceConverter.reverse().convert(haystack);
                addUsage(Namespace.create(correctNamespace, namespace.type()), jsonPath, getUsages(context));
            }
        };
    }

    private void addUsage(Namespace namespace, String jsonPath, Multimap<Path, Usage> usageMap) {
        NamespaceType namespaceType = namespace.type();
        // Usages carry only the JSON path of the match, with no text range.
        Usage usage = Usage.create(namespaceType.getTokenClass(), jsonPath, Range.NONE);
        Path path = namespaceConverter.convert(namespace.name());
        // A namespace that the converter maps to null is not recorded. Otherwise a converted path
        // p becomes "p.<extension of the namespace type>".
        if (path != null) {
            path = Paths.get(path.toString() + "." + namespaceType.getExtension());
            usageMap.put(path, usage);
        }
    }

    /**
     * Use jayway json path predicate to filter out self referencing nodes. Examples are: <code>$.name</code>
     */
    static Predicate<JsonHaystack> filterSelfReference() {
        // A missing haystack, JsonPath or path string counts as a match, just like the top-level
        // name.
        return jsonHaystack -> {
            if (jsonHaystack == null) {
                return true;
            }
            JsonPath jsonPath = jsonHaystack.getJsonPath();
            if (jsonPath == null) {
                return true;
            }
            String path = jsonPath.getPath();
            if (path == null) {
                return true;
            }
            // Jayway reports paths in bracket notation, so "$.name" appears as "$['name']".
            return path.equals("$['name']");
        };
    }
}
