package com.ca.nolio.rdk.http.methods;

/** A UNLINK request, which may carry a body. */
public class HttpUnlink extends BodyRequest {
	public HttpUnlink(final String uri) {
		super("UNLINK", uri);
	}
}
