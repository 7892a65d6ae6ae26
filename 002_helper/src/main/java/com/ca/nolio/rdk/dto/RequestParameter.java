package com.ca.nolio.rdk.dto;

/** A form parameter (application/x-www-form-urlencoded) of a REST call. */
public class RequestParameter {
	private final String key;
	private final String value;

	public RequestParameter(final String key, final String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
