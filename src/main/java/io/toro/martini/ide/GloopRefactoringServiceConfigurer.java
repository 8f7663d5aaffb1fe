/*
 * Sets up the refactoring service for four JSON-based file kinds, chosen by file name suffix. For
 * indexing, a JsonSurfer handler runs a namespace-usage indexer backed by the repository, plus
 * per-suffix configurers; service and template files share one configurer type. For replacing, one
 * JSON handler serves all four suffixes: it finds affected files through the repository and
 * applies three replace handlers in list order. Handlers are registered on the service in index,
 * replace, write order.
 */
package io.toro.martini.ide;

import com.google.common.base.Converter;
import com.google.common.collect.ImmutableList;

import io.toro.martini.GroovyCompilerEngine;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Predicate;

import org.apache.commons.io.FilenameUtils;

final class GloopRefactoringServiceConfigurer {

    private final Path baseDir;
    private final UsageIndexRepository<Path> repository;
    private final GroovyCompilerEngine compilerEngine;

    GloopRefactoringServiceConfigurer(Path baseDir, UsageIndexRepository<Path> repository,
                                      GroovyCompilerEngine compilerEngine) {
        this.baseDir = Objects.requireNonNull(baseDir, "null baseDir");
        this.repository = Objects.requireNonNull(repository, "null repository");
        this.compilerEngine = Objects.requireNonNull(compilerEngine, "null compilerEngine");
    }

    public void configure(IndexedDirectoryRefactoringService service) {
        // Suffixes are tested on the whole path string, not on a parsed extension.
        Predicate<Path> gloop = p -> p.toString().endsWith(".gloop");
        Predicate<Path> gtpl = p -> p.toString().endsWith(".gtpl");
        Predicate<Path> model = p -> p.toString().endsWith(".model");
        Predicate<Path> api = p -> p.toString().endsWith(".api");
        // Maps namespace strings to paths under the base directory. Its reverse, which maps a path
        // back to a namespace, is what the replace handlers use.
        Converter<String, Path> namespace = new PackageAwareNamespaceConverter(new NamespaceConverter(baseDir));

        JsonSurferPathIndexHandler indexHandler = new JsonSurferPathIndexHandler();
        indexHandler.register(new NamespaceUsageJsonPathIndexer(repository));
        indexHandler.register(gloop, new GloopFunctionFileJsonSurferConfigurer(namespace, compilerEngine));
        indexHandler.register(gtpl, new GloopFunctionFileJsonSurferConfigurer(namespace, compilerEngine));
        indexHandler.register(model, new GloopModelFileJsonSurferConfigurer(namespace));
        indexHandler.register(api, new GloopApiFileJsonSurferConfigurer(namespace));

        Predicate<JsonHaystack> filterGloovyStepAndSetExpression = ServiceFileJsonConfigurer.filterGloovyStepAndSetExpression();
        Predicate<JsonHaystack> filterGloopModelSelfReference = GloopModelFileJsonSurferConfigurer.filterSelfReference();
        GroovyLineReplaceHandlerFactory factory = new GroovyLineReplaceHandlerFactory(namespace.reverse());

        // The two namespace handlers get complementary filters around the "$.name" self reference.
        // The second of them writes a file's base name, so the name node and other references are
        // rewritten separately. The Groovy snippet handler gets the Gloovy step and set expression
        // filter.
        JsonFileRefactoringHandler<Path> jsonHandler = new JsonFileRefactoringHandler<>(new IndexedDirectoryUsageHandler(repository), ImmutableList.of(
                new NamespaceJsonReplaceHandler(namespace.reverse(), filterGloovyStepAndSetExpression.or(filterGloopModelSelfReference)),
                new GroovySnippetReplaceHandler(namespace, factory.create(), compilerEngine, filterGloovyStepAndSetExpression),
                new NamespaceJsonReplaceHandler(path -> FilenameUtils.getBaseName(path.toString()), filterGloopModelSelfReference.negate())
        ));

        MappedFileRefactoringHandler<Path> replaceHandler = new MappedFileRefactoringHandler<>();
        replaceHandler.register(api, jsonHandler);
        replaceHandler.register(gloop, jsonHandler);
        replaceHandler.register(gtpl, jsonHandler);
        replaceHandler.register(model, jsonHandler);

        service.register(indexHandler);
        service.register(replaceHandler);
        service.register(new JsonFileWriteHandler());
    }
}
