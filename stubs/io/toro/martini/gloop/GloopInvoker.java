// Stand-in for Martini's Gloop invoker, so that indexed Groovy code that calls it compiles here.
// Services run only inside Martini.
package io.toro.martini.gloop;

public final class GloopInvoker {

  private GloopInvoker() {
  }

  public static Object gloop(String service) {
    // Always throws here, whatever the name; Martini itself runs it.
    throw new UnsupportedOperationException("Gloop services run inside Martini: " + service);
  }
}
