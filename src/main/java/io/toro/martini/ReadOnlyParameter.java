/*
 * Read-only method parameter, positioned at its declaration, that exposes its annotations as
 * read-only views.
 */
package io.toro.martini;

import java.util.List;

import org.codehaus.groovy.ast.Parameter;

/**
 * Read-only view of a method parameter.
 */
public final class ReadOnlyParameter extends ReadOnlyASTNode {

  private final Parameter parameter;

  ReadOnlyParameter(Parameter parameter) {
    super(parameter);
    this.parameter = parameter;
  }

  public List<ReadOnlyAnnotationNode> getAnnotations() {
    return ReadOnlyAnnotationNode.of(parameter.getAnnotations());
  }
}
