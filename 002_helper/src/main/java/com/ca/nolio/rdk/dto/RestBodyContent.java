/*
 * Holds a REST call's body settings as mutable fields. In the tests, the raw request goes out with
 * its placeholders filled, the content type as Content-Type, the encoding as Accept-Encoding, and
 * the headers as given.
 */
package com.ca.nolio.rdk.dto;

import java.util.List;

/** What a REST call sends beside its URL: raw body or form parameters, headers, content type and encoding. */
public class RestBodyContent {
	/**
	 * The tests show ${Item Id} filled and ${password} left as written.
	 */
	private String rawRequest;
	/**
	 * Sent form-encoded, a space as "+".
	 */
	private List<RequestParameter> requestParameters;
	private List<RDKHeader> headers;
	private String contentType;
	private String encoding;

	public String getRawRequest() {
		return rawRequest;
	}

	public void setRawRequest(final String rawRequest) {
		this.rawRequest = rawRequest;
	}

	public List<RequestParameter> getRequestParameters() {
		return requestParameters;
	}

	public void setRequestParameters(final List<RequestParameter> requestParameters) {
		this.requestParameters = requestParameters;
	}

	public List<RDKHeader> getHeaders() {
		return headers;
	}

	public void setHeaders(final List<RDKHeader> headers) {
		this.headers = headers;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(final String contentType) {
		this.contentType = contentType;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(final String encoding) {
		this.encoding = encoding;
	}
}
