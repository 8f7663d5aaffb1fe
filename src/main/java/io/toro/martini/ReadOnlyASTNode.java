package io.toro.martini;

import java.util.Objects;

import org.codehaus.groovy.ast.ASTNode;

/**
 * Read-only view of a node of Groovy's AST: where it stands in its source.
 */
public class ReadOnlyASTNode {

  private final ASTNode position;

  ReadOnlyASTNode(ASTNode position) {
    this.position = Objects.requireNonNull(position, "position is null");
  }

  public int getLineNumber() {
    return position.getLineNumber();
  }

  public int getLastLineNumber() {
    return position.getLastLineNumber();
  }

  public int getColumnNumber() {
    return position.getColumnNumber();
  }

  public int getLastColumnNumber() {
    return position.getLastColumnNumber();
  }
}
