// Stand-in for Martini's Gloop model builder, so that indexed Groovy code that calls it compiles here.
// Models are built only inside Martini.
package io.toro.gloop.object.builder;

public final class GloopModelBuilder {

  private GloopModelBuilder() {
  }

  public static Object reference(String model) {
    // Always throws here, whatever the name; Martini itself builds the model.
    throw new UnsupportedOperationException("Gloop models are built inside Martini: " + model);
  }
}
