/*
 * Checks, for each action class in the package, that running it through ActionRunner starts the
 * tool jar with every in-field value as exactly one argument, and that a tool exit code of one
 * fails the action. The class-rule folder and copyToolToAPathWithASpace give the jar a path
 * holding a space before any row runs. actions() supplies one row per action, and the constructor
 * splits each row's "display name|flag|value" strings and appends three values that every action
 * shares. load() adds the tool path, and both tests run the loaded action, then read its result
 * and outputs.
 */
package com.CaldaRix.dbmaestroteamwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nolio.platform.shared.api.ActionResult;
import com.nolio.platform.shared.datamodel.Action;
import com.nolio.platform.stub.ActionRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Runs each action as the host does, against the stand-in tool, whose path holds a space; every
 * value must reach the tool as one argument ("Param Name|-Flag|value": the tool prints "-Flag=value").
 */
@RunWith(Parameterized.class)
public class ActionsTest {

	@ClassRule
	public static final TemporaryFolder FOLDER = new TemporaryFolder();

	/**
	 * Set once in copyToolToAPathWithASpace and read by load for every row.
	 */
	private static String tool;

	@BeforeClass
	public static void copyToolToAPathWithASpace() throws Exception {
		// Both the folder and the file name hold a space, so the path splits into several
		// arguments unless the action quotes it.
		final Path dir = FOLDER.newFolder("automation tool").toPath();
		// The source jar comes from the tool.jar system property, which the build has to set.
		tool = Files.copy(Paths.get(System.getProperty("tool.jar")), dir.resolve("automation tool.jar")).toString();
	}

	/**
	 * Each run is named after its action class, e.g. [AddObject].
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> actions() {
		// Most rows share these two triples; each string splits on "|" into display name, the flag
		// the tool should print, and the value.
		final String env = "Environment|-Environment|Dev Env", other = "Other Environment|-OtherEnvironment|QA Env";
		// Each row gives the action's simple class name, the command the tool should print first,
		// and its in-field triples. Values with spaces, quotes, an apostrophe, $USER and commas
		// test quoting, and CheckIn's empty file value must still arrive as "-File=".
		return Arrays.asList(new Object[][] {
			{ "AddObject", "AddObjects", new String[] { env, "Comment|-Comment|add two tables", "Objects List File|-File|/tmp/my objects.xml", "Task|-Task|Task 7" } },
			{ "ApplyLabel", "ApplyLabel", new String[] { env, "Label Name|-LabelName|Release 1.2", "Label Description|-LabelDescription|first cut" } },
			{ "ApplyLabelAndSetBaseline", "ApplyLabelAndSetBaseline", new String[] { env, "Label Name|-LabelName|Release 1.2", "Label Description|-LabelDescription|first cut", "Baseline Environment|-BaselineEnvironment|QA Env" } },
			{ "BuildByTasks", "BuildByTasks", new String[] { env, other, "Tasks|-Tasks|12, 14", "Action|-Action|Rollback" } },
			{ "BuildLatestRevision", "BuildLatest", new String[] { env, other, "New Label Name|-NewLabelName|Build 9", "Action|-Action|Forward" } },
			{ "BuildSpecificLabel", "BuildSpecificLabel", new String[] { env, other, "Existing Label Name|-LabelName|Release 1.2", "Action|-Action|Rollback" } },
			{ "CheckIn", "CheckIn", new String[] { env, "Comment|-Comment|it's \"done\" for $USER", "Objects List File|-File|", "Task|-Task|Task 7" } },
			{ "CheckOut", "CheckOut", new String[] { env } },
			{ "Deploy", "Deploy", new String[] { "From Environment Name|-FromEnvironment|Dev Env", "New Label Name|-NewLabelName|Build 9" } },
			{ "EnterDeploymentMode", "EnterIntegration", new String[] { env, "Ignore Checked-Out Objects|-IgnoreCheckedOutObjects|false" } },
			{ "ExitDeploymentMode", "ExitIntegration", new String[] { env } },
			{ "GenerateDeploymentScript", "GenerateDeploymentScript", new String[] { env, other, "Action|-Action|Rollback" } },
			{ "GenerateDeploymentScriptByLabel", "GenerateDeploymentScriptByLabel", new String[] { env, other, "Existing Label Name|-LabelName|Release 1.2", "Action|-Action|Forward" } },
			{ "GenerateDeploymentScriptByTask", "GenerateDeploymentScriptByTask", new String[] { env, other, "Tasks|-Tasks|12, 14", "Action|-Action|Rollback" } },
			{ "SetBaseline", "SetBaseline", new String[] { env, "Label Name|-LabelName|Release 1.2", "Baseline Environment|-BaselineEnvironment|QA Env" } },
			{ "Validate", "Validate", new String[] { env, other, "Action|-Action|Forward" } },
		});
	}

	/**
	 * Simple class name that load turns into the fully qualified one.
	 */
	private final String action;
	/**
	 * The name the tool must print on its first line.
	 */
	private final String command;
	/**
	 * Triples of display name, printed flag and value, checked one by one in the first test.
	 */
	private final List<String[]> values = new ArrayList<String[]>();

	public ActionsTest(final String action, final String command, final String[] values) {
		this.action = action;
		this.command = command;
		for (final String value : values) {
			// The limit of -1 keeps a trailing empty value, so "Objects List File|-File|" still
			// gives three parts and value[2] is "".
			this.values.add(value.split("\\|", -1));
		}
		// Appended to every row, so each action also gets pipeline, server and DBMS type, and the
		// line count in the first test includes them.
		this.values.add(new String[] { "Pipeline", "-Pipeline", "Main Line" });
		this.values.add(new String[] { "CaldaRix TeamWork Server", "-twServer", "tw host" });
		this.values.add(new String[] { "DBMS Type", "-db", "SQL" });
	}

	/** The action with its in-fields set as the host sets them, the tool's path included. */
	private Action load(final List<String> assignments) throws Exception {
		// Copied because callers may pass a fixed-size Arrays.asList, which would reject add.
		final List<String> all = new ArrayList<String>(assignments);
		// Same "display name=value" form as the other in-fields, added last.
		all.add("CaldaRix Automation Tool=" + tool);
		return ActionRunner.load("com.CaldaRix.dbmaestroteamwork." + action, all);
	}

	@Test
	public void toolReceivesEachValueAsOneArgument() throws Exception {
		final List<String> assignments = new ArrayList<String>();
		for (final String[] value : values) {
			// The host sets in-fields by display name; the flag in value[1] is only what the tool
			// is expected to print.
			assignments.add(value[0] + "=" + value[2]);
		}
		final Action instance = load(assignments);
		final ActionResult result = instance.execute();
		final Map<String, Object> outputs = ActionRunner.outputs(instance);

		// The outputs map is the failure message, so a failing row shows what the tool printed.
		assertTrue(String.valueOf(outputs), result.isSucceeded());
		assertEquals("Execution succeeded", result.getDescription());
		assertEquals(0, outputs.get("Exit Code"));
		final String printed = (String) outputs.get("Execution Output");
		assertTrue(printed, printed.startsWith("Command: " + command + "\n"));
		for (final String[] value : values) {
			// Newlines on both sides mean a value split into several arguments, or a flag that
			// only prefixes a longer one, does not match.
			assertTrue(printed, printed.contains("\n" + value[1] + "=" + value[2] + "\n"));
		}
		// One line per value plus the Command line; CheckOut has env plus three shared values, so
		// 5 lines. split drops the trailing empty string after the last newline.
		assertEquals(printed, values.size() + 1, printed.split("\n").length);
	}

	/** Each action decides this in its own getActionResult, so each is run. */
	@Test
	public void failsWhenTheToolExitsWithOne() throws Exception {
		// Only the server is given, so the tool has no pipeline value and exits with one.
		final Action instance = load(Arrays.asList("CaldaRix TeamWork Server=tw host"));
		final ActionResult result = instance.execute();
		final Map<String, Object> outputs = ActionRunner.outputs(instance);

		assertFalse(result.isSucceeded());
		// Compared as exact text, including the trailing <br/>.
		assertEquals("Error occured<br/>", result.getDescription());
		assertEquals(1, outputs.get("Exit Code"));
		// Error Output holds what the tool wrote to standard error.
		assertEquals("No value for -Pipeline\n", outputs.get("Error Output"));
	}
}
