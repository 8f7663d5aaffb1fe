package io.toro.martini;

import org.codehaus.groovy.ast.ConstructorNode;

/**
 * Read-only view of a constructor declaration.
 */
public final class ReadOnlyConstructorNode extends ReadOnlyASTNode {

  ReadOnlyConstructorNode(ConstructorNode node) {
    super(node);
  }
}
