/*
 * Finds Gloop model and service usages in a Groovy method. Model names come from the value of
 * GloopObjectParameter annotations on the method and its parameters. Model and service names also
 * come from the text of each direct statement in the method body. Each name becomes a GLOOP_MODEL
 * or GLOOP_SERVICE namespace, recorded through the inherited addUsage at the line of its
 * annotation or statement.
 */
package io.toro.martini.ide;

import com.google.common.base.Converter;
import com.google.common.collect.Multimap;

import io.toro.martini.GroovyCompilerEngine;
import io.toro.martini.ReadOnlyAnnotationNode;
import io.toro.martini.ReadOnlyBlockStatement;
import io.toro.martini.ReadOnlyExpression;
import io.toro.martini.ReadOnlyMethodNode;
import io.toro.martini.ReadOnlyModuleNode;
import io.toro.martini.ReadOnlyStatement;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class GloopGroovyFileIndexHandler extends ServiceGroovyFileIndexHandler {
  /**
   * Matches '#' followed by word characters and dots; the part after '#' is the model name.
   * Example: "'#app.models.Person'" gives "app.models.Person".
   */
  private static final Pattern PATTERN = Pattern.compile("#[\\w\\d.]+");
  private static final String GLOOP_INVOKER = "io.toro.martini.gloop.GloopInvoker";
  /**
   * Annotations are compared by the fully qualified name of their type class.
   */
  private final Predicate<ReadOnlyAnnotationNode> gloopObjectParameterPredicate = annotation -> annotation.getTypeClass().getName()
      .equals(GLOOP_OBJECT_PARAMETER);
  static final String GLOOP_MODEL_BUILDER = "io.toro.gloop.object.builder.GloopModelBuilder";
  static final String GLOOP_OBJECT_PARAMETER = "io.toro.gloop.annotation.GloopObjectParameter";

  GloopGroovyFileIndexHandler(UsageIndexRepository<Path> repository,
                              GroovyCompilerEngine compilerEngine,
                              Converter<String, Path> namespaceConverter) {
    super(repository, compilerEngine, namespaceConverter);
  }

  @Override
  void index(ReadOnlyModuleNode node, ReadOnlyMethodNode method, Multimap<Path, Usage> usageMap) {
    method.getAnnotations().stream()
        .filter(gloopObjectParameterPredicate)
        .forEach(annotation -> add(node, annotation, usageMap));

    method.getParameters().stream()
        .flatMap(param -> param.getAnnotations().stream()
            .filter(gloopObjectParameterPredicate))
        .forEach(annotation -> add(node, annotation, usageMap));

    // Body statements are handled after the annotations, and all of them add to the same usage
    // map.
    add(node, method.getCode(), usageMap);
  }

  private void add(ReadOnlyModuleNode node, ReadOnlyStatement code, Multimap<Path, Usage> usageMap) {
    if (code instanceof ReadOnlyBlockStatement) {
      ReadOnlyBlockStatement blockStatement = (ReadOnlyBlockStatement) code;
      List<ReadOnlyStatement> statements = blockStatement.getStatements();
      // One statement may yield both a model usage and a service usage; the two are checked
      // independently.
      for (ReadOnlyStatement statement : statements) {
        String model = extractModel(statement);
        if (model != null) {
          Namespace namespace = Namespace.create(model, NamespaceType.GLOOP_MODEL);
          addUsage(namespace, node, statement.getLineNumber(), usageMap);
        }

        String service = extractService(statement);
        if (service != null) {
          Namespace namespace = Namespace.create(service, NamespaceType.GLOOP_SERVICE);
          addUsage(namespace, node, statement.getLineNumber(), usageMap);
        }
      }
    }
  }

  private void add(ReadOnlyModuleNode node, ReadOnlyAnnotationNode annotation, Multimap<Path, Usage> usageMap) {
    String reference = extractModel(annotation);
    if (reference == null) {
      return;
    }

    Namespace namespace = Namespace.create(reference, NamespaceType.GLOOP_MODEL);
    addUsage(namespace, node, annotation.getLineNumber(), usageMap);
  }

  private String extractService(ReadOnlyStatement statement) {
    String text = statement.getText();
    String methodName = "gloop";
    // This follows the Flux handler: a call qualified by GloopInvoker takes its first parameter as
    // the service. Otherwise the receiver before ".gloop(" is kept, and the text up to the last
    // whitespace is removed. Example: "x = svc.gloop(a)" gives "svc".
    if (text.contains(GLOOP_INVOKER)) {
      text = text.replace(GLOOP_INVOKER, "");
      String[] parameters = ServiceGroovyUtils.extractParameter(text, methodName);
      if (parameters != null) {
        return parameters[0];
      }
    } else if (text.matches("(.)*" + methodName + "\\((.)*\\)(.)*")) {
      return text
          .replaceAll("\\." + methodName + "\\((.)*\\)", "")
          .replaceAll("(.)*\\s", "");
    }
    return null;
  }

  private String extractModel(ReadOnlyStatement statement) {
    String text = statement.getText();
    String methodName = null;
    String referenceMethod = "reference";
    String setReferenceMethod = "setReference";

    // Any text naming GloopModelBuilder is parsed as a reference call. The lowercase pattern does
    // not match "setReference(" because the R differs in case, so setReference calls reach the
    // second branch.
    if (text.contains(GLOOP_MODEL_BUILDER) || text.matches("(.)*" + referenceMethod + "\\((.)*\\)(.)*")) {
      methodName = referenceMethod;
    } else if (text.matches("(.)*" + setReferenceMethod + "\\((.)*\\)(.)*")) {
      methodName = setReferenceMethod;
    }

    if (methodName != null) {
      String[] parameters = ServiceGroovyUtils.extractParameter(text, methodName);
      if (parameters != null) {
        // Only the first parameter is taken as the model name; a null parameter array means no
        // usage.
        return parameters[0];
      }
    }

    return null;
  }

  private String extractModel(ReadOnlyAnnotationNode annotation) {
    ReadOnlyExpression value = annotation.getMember("value");
    // A missing value member, null text or no '#' match all give null, so the annotation adds no
    // usage. Only the first match in the text is used.
    if (value != null) {
      String text = value.getText();
      if (text != null) {
        Matcher matcher = PATTERN.matcher(text);
        if (matcher.find()) {
          String match = matcher.group();
          if (match != null) {
            return match.substring(1);
          }
        }
      }
    }

    return null;
  }
}
