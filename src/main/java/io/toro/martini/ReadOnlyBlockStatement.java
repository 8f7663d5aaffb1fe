/*
 * Read-only block whose statements come back wrapped one by one through ReadOnlyStatement.of, so
 * nested blocks keep their block view.
 */
package io.toro.martini;

import java.util.List;
import java.util.stream.Collectors;

import org.codehaus.groovy.ast.stmt.BlockStatement;

/**
 * Read-only view of a block of statements.
 */
public final class ReadOnlyBlockStatement extends ReadOnlyStatement {

  private final BlockStatement block;

  ReadOnlyBlockStatement(BlockStatement block) {
    super(block);
    this.block = block;
  }

  public List<ReadOnlyStatement> getStatements() {
    return block.getStatements().stream().map(ReadOnlyStatement::of).collect(Collectors.toList());
  }
}
