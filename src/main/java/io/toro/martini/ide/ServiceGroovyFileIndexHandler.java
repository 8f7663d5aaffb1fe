/*
 * Finds namespace usages in a Groovy service file by walking the methods of its compiled module
 * and letting a subclass index each one into a path-to-usage multimap. addUsage places a found
 * name by searching the source from a given line for the name's first occurrence. It then reads
 * that line's text and keys the usage by the used class's file path with the type's extension.
 */
package io.toro.martini.ide;

import com.google.common.base.Converter;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import io.toro.martini.GroovyCompilerEngine;
import io.toro.martini.ReadOnlyMethodNode;
import io.toro.martini.ReadOnlyModuleNode;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

abstract class ServiceGroovyFileIndexHandler extends GroovyFileIndexHandler {

    private final Converter<String, Path> namespaceConverter;

    ServiceGroovyFileIndexHandler(final UsageIndexRepository<Path> repository, final GroovyCompilerEngine compilerEngine, final Converter<String, Path> namespaceConverter) {
        super(repository, compilerEngine);
        this.namespaceConverter = Objects.requireNonNull(namespaceConverter, "namespaceConverter is null");
    }

    @Override
    Multimap<Path, Usage> doFindUsages(final Path haystack, final ReadOnlyModuleNode node) {
        // A LinkedHashMultimap keeps insertion order per key and stores an equal path-usage pair
        // only once.
        final Multimap<Path, Usage> usageMap = LinkedHashMultimap.create();
        final Set<ReadOnlyMethodNode> methods = node.getAllMethods().stream()
                .filter(candidate -> candidate.getLineNumber() != -1)
                .collect(Collectors.toSet());
        for (ReadOnlyMethodNode method : methods) {
            index(node, method, usageMap);
        }
        return usageMap;
    }

    abstract void index(final ReadOnlyModuleNode node, final ReadOnlyMethodNode method, final Multimap<Path, Usage> usageMap);

    void addUsage(final Namespace namespace, final ReadOnlyModuleNode node, final int lineNumber, final Multimap<Path, Usage> usageMap) {
        final String name = namespace.name();
        final NamespaceType type = namespace.type();
        // Namespaces missing a name or a type are ignored.
        if (name == null || type == null) {
            return;
        }
        final Range range = ServiceGroovyUtils.range(node, name, lineNumber);
        final String line = ServiceGroovyUtils.line(node, range.line());
        // The line is null when the search runs past the end of the source, because range then
        // names the line that could not be read, so nothing is recorded.
        if (line != null) {
            final Path key = ServiceGroovyUtils.needleFrom(name, type.getExtension(), namespaceConverter);
            final Usage usage = Usage.create(type.getTokenClass(), line, range);
            usageMap.put(key, usage);
        }
    }
}
