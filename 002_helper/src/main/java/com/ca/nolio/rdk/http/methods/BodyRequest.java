package com.ca.nolio.rdk.http.methods;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/** A request that may carry a body, sent under the method name that it is given. */
abstract class BodyRequest extends HttpEntityEnclosingRequestBase {
	private final String method;

	BodyRequest(final String method, final String uri) {
		this.method = method;
		setURI(URI.create(uri));
	}

	@Override
	public String getMethod() {
		return method;
	}
}
