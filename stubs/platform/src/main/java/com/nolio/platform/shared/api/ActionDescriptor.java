/*
 * Stand-in for the release-automation host's API (outside program, not available here):
 * describes an action to the host.
 */
package com.nolio.platform.shared.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActionDescriptor {
	String name();

	String description() default "";

	String category() default "";
}
