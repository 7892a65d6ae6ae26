package com.ca.nolio.rdk.http.methods;

/** A DELETE request, which may carry a body. */
public class HttpDelete extends BodyRequest {
	public HttpDelete(final String uri) {
		super("DELETE", uri);
	}
}
