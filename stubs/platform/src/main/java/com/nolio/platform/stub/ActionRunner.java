/*
 * Stand-in for the release-automation host (outside program, not available here). It does the
 * host's part for one action and no more: sets the action's in-fields by their descriptor name,
 * calls execute(), and prints the result and each out-field.
 *
 * Usage: ActionRunner <action class> "Param Name=value" ...
 */
package com.nolio.platform.stub;

import com.nolio.platform.shared.api.ActionResult;
import com.nolio.platform.shared.api.ParameterDescriptor;
import com.nolio.platform.shared.datamodel.Action;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ActionRunner {

	private ActionRunner() {
	}

	public static void main(final String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: ActionRunner <action class> \"Param Name=value\" ...");
			System.exit(2);
		}
		final Action action = load(args[0], Arrays.asList(args).subList(1, args.length));
		final ActionResult result = action.execute();
		System.out.println("Result: " + (result.isSucceeded() ? "succeeded" : "failed") + " - " + result.getDescription());
		for (final Map.Entry<String, Object> output : outputs(action).entrySet()) {
			System.out.println(output.getKey() + ": " + output.getValue());
		}
		System.exit(result.isSucceeded() ? 0 : 1);
	}

	/**
	 * Creates the action and sets each in-field from "Param Name=value", or from its
	 * defaultValueAsString when not given (an empty default leaves a non-text field unset).
	 */
	public static Action load(final String className, final List<String> assignments) throws ReflectiveOperationException {
		final Map<String, String> given = new HashMap<String, String>();
		for (final String assignment : assignments) {
			final int eq = assignment.indexOf('=');
			if (eq < 0) {
				throw new IllegalArgumentException("expected \"Param Name=value\": " + assignment);
			}
			given.put(assignment.substring(0, eq), assignment.substring(eq + 1));
		}
		final Action action = (Action) Class.forName(className).getDeclaredConstructor().newInstance();
		for (final Field field : action.getClass().getDeclaredFields()) {
			final ParameterDescriptor descriptor = field.getAnnotation(ParameterDescriptor.class);
			if (descriptor == null || !descriptor.in()) {
				continue;
			}
			final String value = given.containsKey(descriptor.name()) ? given.remove(descriptor.name()) : descriptor.defaultValueAsString();
			if (value.isEmpty() && field.getType() != String.class) {
				continue;
			}
			field.setAccessible(true);
			field.set(action, convert(field.getType(), value));
		}
		if (!given.isEmpty()) {
			throw new IllegalArgumentException("no such parameter: " + given.keySet());
		}
		return action;
	}

	/** The out-fields by descriptor name, in declaration order. */
	public static Map<String, Object> outputs(final Action action) throws IllegalAccessException {
		final Map<String, Object> outputs = new LinkedHashMap<String, Object>();
		for (final Field field : action.getClass().getDeclaredFields()) {
			final ParameterDescriptor descriptor = field.getAnnotation(ParameterDescriptor.class);
			if (descriptor != null && descriptor.out()) {
				field.setAccessible(true);
				outputs.put(descriptor.name(), field.get(action));
			}
		}
		return outputs;
	}

	private static Object convert(final Class<?> type, final String value) {
		if (type == Boolean.class) {
			return Boolean.valueOf(value);
		}
		if (type == Integer.class) {
			return Integer.valueOf(value);
		}
		if (type.isEnum()) {
			for (final Object constant : type.getEnumConstants()) {
				if (((Enum<?>) constant).name().equals(value) || constant.toString().equals(value)) {
					return constant;
				}
			}
			throw new IllegalArgumentException("\"" + value + "\" is none of " + Arrays.toString(type.getEnumConstants()));
		}
		return value;
	}
}
