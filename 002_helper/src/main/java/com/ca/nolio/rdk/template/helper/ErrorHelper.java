package com.ca.nolio.rdk.template.helper;

import com.ca.nolio.rdk.dto.Operations;

/** Tests an action's error conditions against its output values. */
public final class ErrorHelper {

	private ErrorHelper() {
	}

	/** EQUALS is true when the value's text equals the expected text; no value is never equal. */
	public static boolean testErrorCondition(final Integer value, final Operations operation, final String expected) {
		return operation == Operations.EQUALS && value != null && value.toString().equals(expected);
	}
}
