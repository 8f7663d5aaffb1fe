package io.toro.martini;

import org.codehaus.groovy.ast.PackageNode;

/**
 * Read-only view of a package declaration.
 */
public final class ReadOnlyPackageNode extends ReadOnlyASTNode {

  ReadOnlyPackageNode(PackageNode node) {
    super(node);
  }
}
