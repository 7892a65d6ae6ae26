package com.ca.nolio.rdk.http.methods;

/** A COPY request, which has no body. */
public class HttpCopy extends BodilessRequest {
	public HttpCopy(final String uri) {
		super("COPY", uri);
	}
}
