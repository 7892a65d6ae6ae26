package com.ca.nolio.rdk.dto;

/** A condition on an output parameter that fails an action with a message. */
public class ErrorCondition {
	private String message;
	private String parameter;
	private String value;
	private Operations operation;

	public void setMessage(final String message) {
		this.message = message;
	}

	public void setParameter(final String parameter) {
		this.parameter = parameter;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	public void setOperation(final Operations operation) {
		this.operation = operation;
	}
}
