package com.ca.nolio.rdk.http.methods;

/** A PURGE request, which has no body. */
public class HttpPurge extends BodilessRequest {
	public HttpPurge(final String uri) {
		super("PURGE", uri);
	}
}
