/*
 * Holds a REST call's settings as mutable fields. In the tests, URL placeholders are filled
 * URL-encoded from the input parameters, and parameters the URL does not use go into the query.
 */
package com.ca.nolio.rdk.dto;

import java.util.List;

/** A REST call: its URL with ${name} placeholders, input parameters, time-out in seconds and body content. */
public class RestCallAction {
	private String requestURI;
	private List<InputParam> inputParamList;
	/**
	 * In seconds; Integer, so it may be unset.
	 */
	private Integer timeout;
	private RestBodyContent bodyContent;

	public String getRequestURI() {
		return requestURI;
	}

	public void setRequestURI(final String requestURI) {
		this.requestURI = requestURI;
	}

	public List<InputParam> getInputParamList() {
		return inputParamList;
	}

	public void setInputParamList(final List<InputParam> inputParamList) {
		this.inputParamList = inputParamList;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(final Integer timeout) {
		this.timeout = timeout;
	}

	public RestBodyContent getBodyContent() {
		return bodyContent;
	}

	public void setBodyContent(final RestBodyContent bodyContent) {
		this.bodyContent = bodyContent;
	}
}
