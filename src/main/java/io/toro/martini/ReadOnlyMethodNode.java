/*
 * Read-only method declaration that exposes its annotations, parameters and body, each wrapped
 * afresh on every call.
 */
package io.toro.martini;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.codehaus.groovy.ast.MethodNode;

/**
 * Read-only view of a method declaration.
 */
public final class ReadOnlyMethodNode extends ReadOnlyASTNode {

  private final MethodNode node;

  ReadOnlyMethodNode(MethodNode node) {
    super(node);
    this.node = node;
  }

  public List<ReadOnlyAnnotationNode> getAnnotations() {
    return ReadOnlyAnnotationNode.of(node.getAnnotations());
  }

  public List<ReadOnlyParameter> getParameters() {
    return Arrays.stream(node.getParameters()).map(ReadOnlyParameter::new).collect(Collectors.toList());
  }

  public ReadOnlyStatement getCode() {
    // Returns null when the method node carries no code; otherwise a block body comes back as a
    // block view.
    return node.getCode() == null ? null : ReadOnlyStatement.of(node.getCode());
  }
}
