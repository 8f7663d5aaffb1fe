/*
 * Pairs a Groovy class node with a separate node that supplies the position, so that one class can
 * be reported at each place it appears: an import, an expression or its own declaration. Names,
 * type and constructors are read from the class, while line and column are read from the position.
 */
package io.toro.martini;

import java.util.List;
import java.util.stream.Collectors;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.ClassNode;

/**
 * Read-only view of a class: a declared class, or a use of one, positioned where it is used.
 */
public final class ReadOnlyClassNode extends ReadOnlyASTNode {

  private final ClassNode node;

  ReadOnlyClassNode(ClassNode node, ASTNode position) {
    super(position);
    this.node = node;
  }

  public String getName() {
    return node.getName();
  }

  public String getNameWithoutPackage() {
    return node.getNameWithoutPackage();
  }

  public String getPackageName() {
    return node.getPackageName();
  }

  public Class getTypeClass() {
    return node.getTypeClass();
  }

  /**
   * Each call wraps the class's declared constructors anew, and each one is positioned at its own
   * declaration.
   */
  public List<ReadOnlyConstructorNode> getDeclaredConstructors() {
    return node.getDeclaredConstructors().stream()
        .map(ReadOnlyConstructorNode::new)
        .collect(Collectors.toList());
  }

  @Override
  public String toString() {
    return getName();
  }
}
