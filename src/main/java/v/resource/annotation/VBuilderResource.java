/*
 * Runtime-visible field annotation naming an ObjBuilder class, with an optional name and
 * properties package that both default to empty.
 */
package v.resource.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import v.ObjBuilder;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface VBuilderResource {

	Class<? extends ObjBuilder> value();

	String name() default "";

	String propertisPackage() default "";

	/**
	 * When unset, priority is Integer.MAX_VALUE, the largest int.
	 */
	int priority() default Integer.MAX_VALUE;
}
