/*
 * Checks CommandLineExecutorHelper end to end: getExecutionCommand turns a CLIAction with per-OS
 * commands and input parameters into one CliCommand, and executeCommand runs it and reports
 * output, error text and exit code, or throws on timeout. The expected values assume the Linux
 * command is the one chosen and that HOME is set.
 */
package com.ca.nolio.rdk.template.helper;

import static com.ca.nolio.rdk.template.helper.TemplateHelpersTest.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.nolio.rdk.dto.CLIAction;
import com.ca.nolio.rdk.dto.CliCommand;
import com.ca.nolio.rdk.dto.ExecutionResult;
import com.ca.nolio.rdk.dto.OS;

import java.util.Arrays;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class CommandLineExecutorHelperTest {

	/**
	 * Sets only the four settings the cases vary: OS, command line, working directory and timeout.
	 */
	private static CliCommand command(final OS os, final String line, final String execDir, final int timeout) {
		final CliCommand command = new CliCommand();
		command.setOsType(os);
		command.setCommand(line);
		command.setExecDir(execDir);
		command.setTimeout(timeout);
		return command;
	}

	@Test
	public void eachValueReachesTheProgramAsOneArgument() throws Exception {
		final CLIAction action = new CLIAction();
		action.setCliCommands(Arrays.asList(command(OS.WINDOWS, "echo windows", "%TEMP%", 5),
				command(OS.LINUX, "printf '[%s]\\n' ${A} ${B} ${C}; pwd", "%HOME%", 5)));
		action.setInputParamList(Arrays.asList(param("A", "it's a \"$HOME\" `x`"), param("B", ""), param("C", "two  spaces")));

		final CliCommand toRun = CommandLineExecutorHelper.getExecutionCommand(action);
		final ExecutionResult result = CommandLineExecutorHelper.executeCommand(toRun);

		// Each value prints inside its own brackets, so quotes, $HOME and backticks stay literal,
		// the empty B still arrives as one empty argument, and the double space survives. The pwd
		// line equal to $HOME shows that the %HOME% working directory was resolved from the
		// environment.
		assertEquals("[it's a \"$HOME\" `x`]\n[]\n[two  spaces]\n" + System.getenv("HOME") + "\n", result.getStandardOutput());
	}

	@Test
	public void returnsErrorOutputAndExitCode() throws Exception {
		final ExecutionResult result = CommandLineExecutorHelper.executeCommand(command(OS.LINUX, "echo out; echo err >&2; exit 3", "/tmp", 5));

		assertEquals("out\n", result.getStandardOutput());
		assertEquals("err\n", result.getStandardError());
		assertEquals(Integer.valueOf(3), result.getExitCode());
	}

	/**
	 * A sleep of 5 outlasts a timeout of 1, so the call must throw TimeoutException instead of
	 * returning a result.
	 */
	@Test(expected = TimeoutException.class)
	public void stopsACommandPastItsTimeout() throws Exception {
		CommandLineExecutorHelper.executeCommand(command(OS.LINUX, "sleep 5", "/tmp", 1));
	}

	@Test
	public void aSilentFailureIsNotEmpty() throws Exception {
		// An exit code of 1 with no output still counts as a result, while one built from an empty
		// string and two nulls is empty.
		assertFalse(CommandLineExecutorHelper.executeCommand(command(OS.LINUX, "exit 1", "/tmp", 5)).isEmpty());
		assertTrue(new ExecutionResult("", null, null).isEmpty());
	}
}
