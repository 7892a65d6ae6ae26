package com.ca.nolio.rdk.http.methods;

import java.net.URI;

import org.apache.http.client.methods.HttpRequestBase;

/** A request without a body, sent under the method name that it is given. */
abstract class BodilessRequest extends HttpRequestBase {
	private final String method;

	BodilessRequest(final String method, final String uri) {
		this.method = method;
		setURI(URI.create(uri));
	}

	@Override
	public String getMethod() {
		return method;
	}
}
