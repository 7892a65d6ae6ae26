/*
 * Holds a command-line action's settings as plain fields filled by setters. Only the command list,
 * input parameters and success message can be read back.
 * CommandLineExecutorHelper.getExecutionCommand reads the first two, picks the command for the
 * running OS and fills that command's placeholders from the input parameters.
 */
package com.ca.nolio.rdk.dto;

import java.util.List;

/** A command-line action: its command for each OS, its parameters and its messages. */
public class CLIAction {
	private Shell shellType;
	/**
	 * One entry per OS; getExecutionCommand keeps the last one whose OS matches and throws
	 * IllegalStateException when none does.
	 */
	private List<CliCommand> cliCommands;
	private List<InputParam> inputParamList;
	private List<OutputParam> outputParamList;
	private String name;
	private String description;
	private String category;
	private String successMessage;
	private List<ErrorCondition> errorCondition;

	public void setShellType(final Shell shellType) {
		this.shellType = shellType;
	}

	public List<CliCommand> getCliCommands() {
		return cliCommands;
	}

	public void setCliCommands(final List<CliCommand> cliCommands) {
		this.cliCommands = cliCommands;
	}

	public List<InputParam> getInputParamList() {
		return inputParamList;
	}

	public void setInputParamList(final List<InputParam> inputParamList) {
		this.inputParamList = inputParamList;
	}

	public void setOutputParamList(final List<OutputParam> outputParamList) {
		this.outputParamList = outputParamList;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public void setCategory(final String category) {
		this.category = category;
	}

	public String getSuccessMessage() {
		return successMessage;
	}

	public void setSuccessMessage(final String successMessage) {
		this.successMessage = successMessage;
	}

	public void setErrorCondition(final List<ErrorCondition> errorCondition) {
		this.errorCondition = errorCondition;
	}
}
