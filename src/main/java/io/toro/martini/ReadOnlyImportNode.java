package io.toro.martini;

import org.codehaus.groovy.ast.ImportNode;

/**
 * Read-only view of an import declaration.
 */
public final class ReadOnlyImportNode extends ReadOnlyASTNode {

  private final ImportNode node;

  ReadOnlyImportNode(ImportNode node) {
    super(node);
    this.node = node;
  }

  /**
   * @return the imported class, or {@code null} for a package (star) import
   */
  public ReadOnlyClassNode getType() {
    return node.getType() == null ? null : new ReadOnlyClassNode(node.getType(), node);
  }
}
