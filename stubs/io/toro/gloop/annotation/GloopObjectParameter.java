// Stand-in for Martini's Gloop annotation, so that indexed Groovy code that uses it compiles here.
package io.toro.gloop.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface GloopObjectParameter {

  /**
   * @return {@code name#model.namespace}
   */
  String value();
}
