/*
 * A token holding a Flux service name, created through of; toString shows it as
 * FluxServiceRef[value].
 */
package io.toro.martini.ide;

/**
 * {@link Token} for Flux service usages.
 */
public final class FluxServiceToken extends ValueToken<String> {
  FluxServiceToken(String value) {
    super(value);
  }

  public static FluxServiceToken of(String value) {
    return new FluxServiceToken(value);
  }

  @Override
  public String toString() {
    return "FluxServiceRef[" + value() + "]";
  }
}
