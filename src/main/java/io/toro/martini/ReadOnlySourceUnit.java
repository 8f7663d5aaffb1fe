package io.toro.martini;

import org.codehaus.groovy.control.Janitor;
import org.codehaus.groovy.control.SourceUnit;

/**
 * Read-only view of the source that a module was compiled from.
 */
public final class ReadOnlySourceUnit {

  private final SourceUnit source;

  ReadOnlySourceUnit(SourceUnit source) {
    this.source = source;
  }

  public String getSample(int line, int column, Janitor janitor) {
    return source.getSample(line, column, janitor);
  }
}
