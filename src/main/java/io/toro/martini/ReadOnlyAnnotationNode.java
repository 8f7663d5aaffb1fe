/*
 * Wraps a Groovy annotation node for reading: the class of its type, and its members as read-only
 * expressions.
 */
package io.toro.martini;

import java.util.List;
import java.util.stream.Collectors;

import org.codehaus.groovy.ast.AnnotationNode;
import org.codehaus.groovy.ast.expr.Expression;

/**
 * Read-only view of an annotation.
 */
public final class ReadOnlyAnnotationNode extends ReadOnlyASTNode {

  private final AnnotationNode node;

  ReadOnlyAnnotationNode(AnnotationNode node) {
    super(node);
    this.node = node;
  }

  /**
   * Wraps each annotation into a new list, keeping the input order.
   */
  static List<ReadOnlyAnnotationNode> of(List<AnnotationNode> annotations) {
    return annotations.stream().map(ReadOnlyAnnotationNode::new).collect(Collectors.toList());
  }

  public Class getTypeClass() {
    return node.getClassNode().getTypeClass();
  }

  public ReadOnlyExpression getMember(String name) {
    Expression member = node.getMember(name);
    // Returns null when the annotation sets no member of that name.
    return member == null ? null : new ReadOnlyExpression(member);
  }
}
