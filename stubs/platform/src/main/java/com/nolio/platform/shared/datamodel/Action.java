/*
 * Stand-in for the release-automation host's API (outside program, not available here):
 * the base of every action that the host runs.
 */
package com.nolio.platform.shared.datamodel;

import com.nolio.platform.shared.api.ActionResult;

import java.io.Serializable;

public abstract class Action implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract ActionResult execute();
}
