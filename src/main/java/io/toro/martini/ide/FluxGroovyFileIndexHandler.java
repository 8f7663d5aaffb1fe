/*
 * Scans the direct statements of a Groovy method body for Flux service calls and records each
 * service name it finds as a FLUX namespace usage at that statement's line. index walks the block
 * and asks extractService to pull a name from each statement's text. The inherited addUsage then
 * stores the usage in the multimap the caller passes in.
 */
package io.toro.martini.ide;

import com.google.common.base.Converter;
import com.google.common.collect.Multimap;

import io.toro.martini.GroovyCompilerEngine;
import io.toro.martini.ReadOnlyBlockStatement;
import io.toro.martini.ReadOnlyMethodNode;
import io.toro.martini.ReadOnlyModuleNode;
import io.toro.martini.ReadOnlyStatement;

import java.nio.file.Path;
import java.util.List;

/**
 * {@link ServiceGroovyFileIndexHandler} for indexing Flux service usages in a Groovy file.
 *
 */
final class FluxGroovyFileIndexHandler extends ServiceGroovyFileIndexHandler {
  /**
   * When a statement's text holds this qualified name, the name is removed before the parameters
   * are parsed, so only the bare fluxExecute call is left.
   */
  static final String FLUX_METHODS = "io.toro.martini.FluxMethods";

  FluxGroovyFileIndexHandler(UsageIndexRepository<Path> repository,
                             GroovyCompilerEngine compilerEngine,
                             Converter<String, Path> namespaceConverter) {
    super(repository, compilerEngine, namespaceConverter);
  }

  @Override
  void index(ReadOnlyModuleNode node, ReadOnlyMethodNode method, Multimap<Path, Usage> usageMap) {
    ReadOnlyStatement code = method.getCode();
    // Only a block body is scanned, and only its direct statements; any other kind of body yields
    // no usages.
    if (code instanceof ReadOnlyBlockStatement) {
      ReadOnlyBlockStatement blockStatement = (ReadOnlyBlockStatement) code;
      List<ReadOnlyStatement> statements = blockStatement.getStatements();
      for (ReadOnlyStatement statement : statements) {
        String service = extractService(statement);
        if (service != null) {
          Namespace namespace = Namespace.create(service, NamespaceType.FLUX);
          addUsage(namespace, node, statement.getLineNumber(), usageMap);
        }
      }
    }
  }

  private String extractService(ReadOnlyStatement statement) {
    String text = statement.getText();
    String methodName = "fluxExecute";
    // Two forms are recognised. A call qualified by the FluxMethods class takes its first
    // parameter as the service. Any other text containing fluxExecute(...) takes the receiver
    // written before the call.
    if (text.contains(FLUX_METHODS)) {
      text = text.replace(FLUX_METHODS, "");
      String[] parameters = ServiceGroovyUtils.extractParameter(text, methodName);
      if (parameters != null) {
        return parameters[0];
      }
    } else if (text.matches("(.)*" + methodName + "\\((.)*\\)(.)*")) {
      // The call is removed, and then everything up to the last whitespace is removed. Example: "x
      // = svc.fluxExecute(a)" becomes "x = svc" and then "svc".
      return text
          .replaceAll("\\." + methodName + "\\((.)*\\)", "")
          .replaceAll("(.)*\\s", "");
    }
    return null;
  }

}
