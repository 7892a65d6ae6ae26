/*
 * Holds one OS's command line with its exec dir, time-out and optional script. getExecutionCommand
 * reads a template of this type and returns a new one holding the OS, the filled line, the
 * expanded exec dir and the time-out, which executeCommand then runs.
 */
package com.ca.nolio.rdk.dto;

/** One OS's command line of an action, the directory it runs in and how long it may take. */
public class CliCommand {
	private OS osType;
	/**
	 * May hold ${Name} and ${SCRIPT_NAME} placeholders.
	 */
	private String command;
	private String execDir;
	private boolean waitForProcessToFinish;
	private boolean overwriteOutput;
	/** In seconds. */
	private int timeout;
	/**
	 * When set, its content is written to a file whose quoted path replaces ${SCRIPT_NAME}.
	 */
	private Script script;

	public OS getOsType() {
		return osType;
	}

	public void setOsType(final OS osType) {
		this.osType = osType;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(final String command) {
		this.command = command;
	}

	public String getExecDir() {
		return execDir;
	}

	public void setExecDir(final String execDir) {
		this.execDir = execDir;
	}

	public void setWaitForProcessToFinish(final boolean waitForProcessToFinish) {
		this.waitForProcessToFinish = waitForProcessToFinish;
	}

	public void setOverwriteOutput(final boolean overwriteOutput) {
		this.overwriteOutput = overwriteOutput;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(final int timeout) {
		this.timeout = timeout;
	}

	public Script getScript() {
		return script;
	}

	public void setScript(final Script script) {
		this.script = script;
	}
}
