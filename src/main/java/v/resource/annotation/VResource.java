/*
 * Runtime-visible annotation for fields or types, carrying an optional name that is empty by
 * default and a priority defaulting to Integer.MAX_VALUE.
 */
package v.resource.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.TYPE })
public @interface VResource {

	String value() default "";

	int priority() default Integer.MAX_VALUE;
}
