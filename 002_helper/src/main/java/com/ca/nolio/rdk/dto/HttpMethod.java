package com.ca.nolio.rdk.dto;

/** The HTTP methods that a REST call can use. */
public enum HttpMethod {
	GET, HEAD, OPTIONS, PURGE, COPY, DELETE, POST, PUT, LINK, UNLINK, PATCH
}
