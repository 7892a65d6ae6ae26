/*
 * Holds a REST answer's body, headers and status code, all fixed at construction.
 */
package com.ca.nolio.rdk.dto;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/** The body, headers and status code of a REST service's answer. */
public class HttpRDKResponse {
	private final String body;
	private final List<RDKHeader> headers;
	private final int statusCode;

	public HttpRDKResponse(final String body, final List<RDKHeader> headers, final int statusCode) {
		this.body = body;
		this.headers = headers;
		this.statusCode = statusCode;
	}

	/**
	 * Keeps the array's order, one RDKHeader per element; a null array throws NullPointerException
	 * in the loop.
	 */
	public static List<RDKHeader> createHeadersFromArray(final Header[] headers) {
		final List<RDKHeader> result = new ArrayList<RDKHeader>();
		for (final Header header : headers) {
			result.add(new RDKHeader(header.getName(), header.getValue()));
		}
		return result;
	}

	/**
	 * May be null; the HEAD test expects no body.
	 */
	public String getBody() {
		return body;
	}

	public List<RDKHeader> getHeaders() {
		return headers;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
