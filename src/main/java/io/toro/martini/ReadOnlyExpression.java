/*
 * Read-only expression, positioned at the expression itself, that also exposes the text Groovy
 * renders for it.
 */
package io.toro.martini;

import org.codehaus.groovy.ast.expr.Expression;

/**
 * Read-only view of an expression.
 */
public final class ReadOnlyExpression extends ReadOnlyASTNode {

  private final Expression expression;

  ReadOnlyExpression(Expression expression) {
    super(expression);
    this.expression = expression;
  }

  public String getText() {
    return expression.getText();
  }
}
