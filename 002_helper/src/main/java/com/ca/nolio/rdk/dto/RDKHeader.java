/*
 * An immutable name-value pair whose name keeps its case, so lookups compare ignoring case.
 */
package com.ca.nolio.rdk.dto;

/** An HTTP header, sent or received. */
public class RDKHeader {
	private final String header;
	private final String value;

	public RDKHeader(final String header, final String value) {
		this.header = header;
		this.value = value;
	}

	public String getHeader() {
		return header;
	}

	public String getValue() {
		return value;
	}
}
