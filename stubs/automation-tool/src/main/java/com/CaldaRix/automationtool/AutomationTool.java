/*
 * Stand-in for the CaldaRix Automation Tool and its TeamWork server (outside programs, not
 * available here). It takes -<Command> then -Key value pairs, and prints the command and each
 * value it received, one "-Key=value" line each. An unknown command, or no value for -Pipeline or
 * -twServer, is reported on standard error with exit code 1.
 */
package com.CaldaRix.automationtool;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AutomationTool {

	private static final List<String> COMMANDS = Arrays.asList("AddObjects", "ApplyLabel", "ApplyLabelAndSetBaseline",
			"BuildByTasks", "BuildLatest", "BuildSpecificLabel", "CheckIn", "CheckOut", "Deploy", "EnterIntegration",
			"ExitIntegration", "GenerateDeploymentScript", "GenerateDeploymentScriptByLabel",
			"GenerateDeploymentScriptByTask", "SetBaseline", "Validate");

	private AutomationTool() {
	}

	public static void main(final String[] args) {
		final String command = args.length > 0 && args[0].startsWith("-") ? args[0].substring(1) : "";
		if (!COMMANDS.contains(command)) {
			fail("Unknown command: " + (args.length > 0 ? args[0] : "(none)"));
		}
		final Map<String, String> options = new LinkedHashMap<String, String>();
		for (int i = 1; i < args.length; i += 2) {
			options.put(args[i], i + 1 < args.length ? args[i + 1] : "");
		}
		for (final String required : Arrays.asList("-Pipeline", "-twServer")) {
			if (options.get(required) == null || options.get(required).isEmpty()) {
				fail("No value for " + required);
			}
		}
		System.out.println("Command: " + command);
		for (final Map.Entry<String, String> option : options.entrySet()) {
			System.out.println(option.getKey() + "=" + option.getValue());
		}
	}

	private static void fail(final String message) {
		System.err.println(message);
		System.exit(1);
	}
}
