package com.ca.nolio.rdk.http.methods;

/** A LINK request, which may carry a body. */
public class HttpLink extends BodyRequest {
	public HttpLink(final String uri) {
		super("LINK", uri);
	}
}
