// Stand-in for Martini's Flux methods, so that indexed Groovy code that calls them compiles here.
// Flux services run only inside Martini.
package io.toro.martini;

public final class FluxMethods {

  private FluxMethods() {
  }

  public static Object fluxExecute(String service) {
    // Always throws here, whatever the name; Martini itself runs it.
    throw new UnsupportedOperationException("Flux services run inside Martini: " + service);
  }
}
