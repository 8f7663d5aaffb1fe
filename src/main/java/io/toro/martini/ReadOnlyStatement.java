/*
 * Read-only statement with its text; of chooses the view by runtime type, so blocks come back as
 * ReadOnlyBlockStatement and can be walked further.
 */
package io.toro.martini;

import org.codehaus.groovy.ast.stmt.BlockStatement;
import org.codehaus.groovy.ast.stmt.Statement;

/**
 * Read-only view of a statement.
 */
public class ReadOnlyStatement extends ReadOnlyASTNode {

  private final Statement statement;

  ReadOnlyStatement(Statement statement) {
    super(statement);
    this.statement = statement;
  }

  /**
   * Any statement that is not a block gets the plain view.
   */
  static ReadOnlyStatement of(Statement statement) {
    return statement instanceof BlockStatement
        ? new ReadOnlyBlockStatement((BlockStatement) statement)
        : new ReadOnlyStatement(statement);
  }

  public String getText() {
    return statement.getText();
  }
}
