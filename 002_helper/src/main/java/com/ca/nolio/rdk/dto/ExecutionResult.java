package com.ca.nolio.rdk.dto;

import org.apache.commons.lang3.StringUtils;

/** What a command printed on standard output and standard error, and its exit code. */
public class ExecutionResult {
	private final String standardOutput;
	private final String standardError;
	private final Integer exitCode;

	public ExecutionResult(final String standardOutput, final String standardError, final Integer exitCode) {
		this.standardOutput = standardOutput;
		this.standardError = standardError;
		this.exitCode = exitCode;
	}

	public String getStandardOutput() {
		return standardOutput;
	}

	public String getStandardError() {
		return standardError;
	}

	public Integer getExitCode() {
		return exitCode;
	}

	/** True only with no output, no error output and no exit code. */
	public boolean isEmpty() {
		return StringUtils.isEmpty(standardOutput) && StringUtils.isEmpty(standardError) && exitCode == null;
	}
}
