/*
 * Marker annotation with no members, kept at runtime so reflection can detect where it is applied.
 */
package garratia.anl.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldExclude {

}
