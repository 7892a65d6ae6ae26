package com.ca.nolio.rdk.dto;

/** Digest quality of protection; its text is the digest "qop" value. */
public enum QOP {
	AUTH("auth"), AUTH_INT("auth-int");

	private final String value;

	QOP(final String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
