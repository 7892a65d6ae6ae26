/*
 * Holds a script that getExecutionCommand writes to a file named by name, in execDir or the
 * command's exec dir when that is empty, then marks executable.
 */
package com.ca.nolio.rdk.dto;

/** A script file that a command line runs through ${SCRIPT_NAME}. */
public class Script {
	/**
	 * Written with the platform's default charset.
	 */
	private String content;
	private String name;
	private String execDir;
	private int timeout;
	private boolean overwriteOutput;
	private boolean waitForProcess;

	public String getContent() {
		return content;
	}

	public void setContent(final String content) {
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getExecDir() {
		return execDir;
	}

	public void setExecDir(final String execDir) {
		this.execDir = execDir;
	}

	public void setTimeout(final int timeout) {
		this.timeout = timeout;
	}

	public void setOverwriteOutput(final boolean overwriteOutput) {
		this.overwriteOutput = overwriteOutput;
	}

	public void setWaitForProcess(final boolean waitForProcess) {
		this.waitForProcess = waitForProcess;
	}
}
