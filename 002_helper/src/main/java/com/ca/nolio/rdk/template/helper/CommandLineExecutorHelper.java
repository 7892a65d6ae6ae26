package com.ca.nolio.rdk.template.helper;

import com.ca.nolio.rdk.dto.CLIAction;
import com.ca.nolio.rdk.dto.CliCommand;
import com.ca.nolio.rdk.dto.ExecutionResult;
import com.ca.nolio.rdk.dto.OS;
import com.ca.nolio.rdk.dto.Script;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/** Builds an action's command line for the running OS and runs it through that OS's shell. */
public final class CommandLineExecutorHelper {

	private static final Pattern ENVIRONMENT_VARIABLE = Pattern.compile("%([^%]+)%");

	private CommandLineExecutorHelper() {
	}

	/**
	 * Picks the action's command for the running OS and puts each input value in its placeholder,
	 * quoted so that it reaches the program as exactly one argument. Environment variables in the
	 * exec dir (%TEMP%) are expanded, and an attached script is written into the exec dir, its path
	 * standing where ${SCRIPT_NAME} stands.
	 */
	public static CliCommand getExecutionCommand(final CLIAction action) throws IOException {
		final OS os = System.getProperty("os.name").startsWith("Windows") ? OS.WINDOWS : OS.LINUX;
		CliCommand template = null;
		for (final CliCommand command : action.getCliCommands()) {
			if (command.getOsType() == os) {
				template = command;
			}
		}
		if (template == null) {
			throw new IllegalStateException("The action has no command for " + os);
		}
		final String execDir = expandEnvironment(template.getExecDir());
		String line = ReplacementsHelper.replace(template.getCommand(), action.getInputParamList(), null, value -> quote(value, os));
		final Script script = template.getScript();
		if (script != null) {
			final File file = new File(StringUtils.defaultIfEmpty(expandEnvironment(script.getExecDir()), execDir), script.getName());
			Files.write(file.toPath(), script.getContent().getBytes(Charset.defaultCharset()));
			file.setExecutable(true);
			line = line.replace("${SCRIPT_NAME}", quote(file.getPath(), os));
		}
		final CliCommand result = new CliCommand();
		result.setOsType(os);
		result.setCommand(line);
		result.setExecDir(execDir);
		result.setTimeout(template.getTimeout());
		return result;
	}

	/**
	 * Runs the command through the OS shell in its exec dir and waits for it to end, at most its
	 * time-out in seconds; past that it is stopped and a TimeoutException is thrown. On Windows the
	 * line is wrapped in one more pair of quotes, which cmd /s strips, so that its quoted values stay
	 * as they are.
	 */
	public static ExecutionResult executeCommand(final CliCommand command) throws IOException, InterruptedException, TimeoutException {
		final ProcessBuilder builder = command.getOsType() == OS.WINDOWS
				? new ProcessBuilder("cmd.exe", "/s", "/c", "\"" + command.getCommand() + "\"")
				: new ProcessBuilder("/bin/sh", "-c", command.getCommand());
		final File output = File.createTempFile("command", ".out");
		final File error = File.createTempFile("command", ".err");
		try {
			final Process process = builder.directory(new File(command.getExecDir())).redirectOutput(output).redirectError(error).start();
			if (!process.waitFor(command.getTimeout(), TimeUnit.SECONDS)) {
				process.destroyForcibly();
				throw new TimeoutException("The command did not end within " + command.getTimeout() + " seconds: " + command.getCommand());
			}
			return new ExecutionResult(read(output), read(error), process.exitValue());
		} finally {
			output.delete();
			error.delete();
		}
	}

	private static String read(final File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
	}

	private static String quote(final String value, final OS os) {
		return os == OS.WINDOWS
				? "\"" + value.replace("\"", "\"\"") + "\""
				: "'" + value.replace("'", "'\\''") + "'";
	}

	private static String expandEnvironment(final String text) {
		if (text == null) {
			return null;
		}
		final Matcher matcher = ENVIRONMENT_VARIABLE.matcher(text);
		final StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			final String value = System.getenv(matcher.group(1));
			matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
