package com.ca.nolio.rdk.http.methods;

/** A PATCH request, which may carry a body. */
public class HttpPatch extends org.apache.http.client.methods.HttpPatch {
	public HttpPatch(final String uri) {
		super(uri);
	}
}
