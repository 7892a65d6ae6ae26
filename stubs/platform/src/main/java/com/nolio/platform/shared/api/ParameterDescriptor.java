/*
 * Stand-in for the release-automation host's API (outside program, not available here):
 * marks an action field that the host sets (in) or reads back (out), by its name.
 */
package com.nolio.platform.shared.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ParameterDescriptor {
	String name();

	String description() default "";

	boolean in() default false;

	boolean out() default false;

	boolean nullable() default true;

	int order() default 0;

	String defaultValueAsString() default "";
}
