/*
 * Defines an element-free marker annotation applicable only to type declarations.
 */
package app.marker;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Recorded in bytecode, though reflection at runtime never sees it.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface TypeTagFour {
  // Does nothing.
}
