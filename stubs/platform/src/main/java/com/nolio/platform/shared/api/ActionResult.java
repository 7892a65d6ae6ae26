/*
 * Stand-in for the release-automation host's API (outside program, not available here):
 * the outcome of one action run.
 */
package com.nolio.platform.shared.api;

import java.io.Serializable;

public class ActionResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private final boolean succeeded;
	private final String description;

	public ActionResult(final boolean succeeded, final String description) {
		this.succeeded = succeeded;
		this.description = description;
	}

	public boolean isSucceeded() {
		return succeeded;
	}

	public String getDescription() {
		return description;
	}
}
