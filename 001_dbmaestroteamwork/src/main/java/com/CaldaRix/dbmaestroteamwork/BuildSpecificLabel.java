/*
 * Defines a platform action that runs an external Java automation tool with a build-by-label
 * command and reports how it went. The platform fills the annotated fields as inputs. execute
 * builds a CLIAction from per-OS command templates whose ${...} placeholders name the input
 * parameters, runs it through CommandLineExecutorHelper, and then copies stdout, stderr and the
 * exit code into the output fields. getCLIAction must run before getActionResult because it fills
 * the cached inputParameters list that the success and error messages are resolved against. An
 * exit code of 1 turns the result into a failure.
 */
package com.CaldaRix.dbmaestroteamwork;

import com.ca.nolio.rdk.dto.CLIAction;
import com.ca.nolio.rdk.dto.CliCommand;
import com.ca.nolio.rdk.dto.ErrorCondition;
import com.ca.nolio.rdk.dto.ExecutionResult;
import com.ca.nolio.rdk.dto.FilterType;
import com.ca.nolio.rdk.dto.InputParam;
import com.ca.nolio.rdk.dto.OS;
import com.ca.nolio.rdk.dto.Operations;
import com.ca.nolio.rdk.dto.OutputParam;
import com.ca.nolio.rdk.dto.Script;
import com.ca.nolio.rdk.dto.Shell;
import com.ca.nolio.rdk.dto.VarType;
import com.ca.nolio.rdk.template.helper.CommandLineExecutorHelper;
import com.ca.nolio.rdk.template.helper.ErrorHelper;
import com.ca.nolio.rdk.template.helper.ReplacementsHelper;
import com.nolio.platform.shared.api.ActionDescriptor;
import com.nolio.platform.shared.api.ActionResult;
import com.nolio.platform.shared.api.ParameterDescriptor;
import com.nolio.platform.shared.datamodel.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Nolio action implementation
 */
@ActionDescriptor(
	name = "Build Specific Label",
	description = "Build By Label Command",
	category = "CaldaRix TeamWork."
)

public class BuildSpecificLabel extends Action {

	/**
	 * Generated serial version UID
	 */
	private static final long serialVersionUID =  1L;
	/**
	 * Logs the resolved command, its execution directory and stdout at debug level, and logs every
	 * caught exception at error level.
	 */
	private static final Logger log = Logger.getLogger(BuildSpecificLabel.class);
	/**
	 * Define a scape character
	 */
	private static final String SCAPE_CHAR = "\\";

	/**
	 * Built once by getInput and reused on later calls; getActionResult reads it for message
	 * replacement, so it has to be filled by getCLIAction first.
	 */
	private List<InputParam> inputParameters = null;
	/**
	 * Built once by getOutput and reused on later calls, in the same way as the input list.
	 */
	private List<OutputParam> outputParameters = null;

	/**
	 * Pipeline Name
	 */
	@ParameterDescriptor(
		name = "Pipeline", 
		description = "Pipeline name",
		order = 10,
		in = true,
		out = false, 
		nullable = false,
		defaultValueAsString = "")
	private String pipeline1;

	/**
	 * Environment
	 */
	@ParameterDescriptor(
		name = "Environment", 
		description = "Environment name",
		order = 20,
		in = true,
		out = false, 
		nullable = false,
		defaultValueAsString = "")
	private String environment2;

	/**
	 * The only nullable input of this action; its value fills the ${Other Environment} placeholder
	 * that follows -OtherEnvironment in both command templates.
	 */
	@ParameterDescriptor(
		name = "Other Environment", 
		description = "Used to specify a specific Environment to be used for comparison.\nIf not specified, next environment, from the pipeline will be taken.",
		order = 30,
		in = true,
		out = false, 
		nullable = true,
		defaultValueAsString = "")
	private String otherenvironment3;

	/**
	 * Fills the ${Existing Label Name} placeholder, which is passed to the tool after -LabelName.
	 */
	@ParameterDescriptor(
		name = "Existing Label Name", 
		description = "Label Name",
		order = 40,
		in = true,
		out = false, 
		nullable = false,
		defaultValueAsString = "")
	private String existinglabelname4;

	/**
	 * Action mode
	 */
	enum ActionMode{
		forward("forward"),
		refresh("refresh"),
		rollback("rollback");

		private String value;

		ActionMode(final String val) {
			this.value = val;
		}

		@Override
		public String toString() {
			return value;
		}

	}

	/**
	 * Action mode
	 */
	@ParameterDescriptor(
		name = "Action",
		description = "Specify Action type, forward for the next environment in pipeline.\nrefresh to take new version from next environment to this one, and rollback to revert changes made from latest label.\nDefault action type is forward",
		order = 50,
		in = true,
		out = false,
		nullable = false,
		defaultValueAsString = "Forward")
	private action5Type action5 = action5Type.Forward;

	/**
	 * The toString text of these constants is what getInput stores as the Action selection value,
	 * so "Forward" or "Rollback" reaches the command after -Action; the field default Forward
	 * matches defaultValueAsString.
	 */
	enum action5Type{
		Forward("Forward"),
		Rollback("Rollback");

		private String value;

		action5Type(final String val) {
			this.value = val;
		}

		@Override
		public String toString() {
			return value;
		}

	}

	/**
	 * CaldaRix TeamWork Server
	 */
	@ParameterDescriptor(
		name = "CaldaRix TeamWork Server", 
		description = "Hostname or address of TeamWork server",
		order = 60,
		in = true,
		out = false, 
		nullable = false,
		defaultValueAsString = "")
	private String dbmaestroteamworkserver6;

	/**
	 * dbType
	 */
	enum dbmstype7Type{
		/**
		 * The text Oracle or SQL from toString is stored by getInput as the DBMS Type value and is
		 * passed to the tool after -db.
		 */
		Oracle("Oracle"),
		SQL("SQL");

		private String value;

		dbmstype7Type(final String val) {
			this.value = val;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	enum db8Type{
		Oracle("Oracle"),
		SQL("SQL");

		private String value;

		db8Type(final String val) {
			this.value = val;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * Has no default constant, so if the platform never sets it the field stays null and getInput
	 * leaves the DBMS Type value unset.
	 */
	@ParameterDescriptor(
		name = "DBMS Type", 
		description = "Database type: Oracle/SQL",
		order = 70,
		in = true,
		out = false, 
		nullable = false,
		defaultValueAsString = "")
	private dbmstype7Type dbmstype7;

	/**
	 * CaldaRix Automation Tool
	 */
	@ParameterDescriptor(
		name = "CaldaRix Automation Tool", 
		description = "Full path to CaldaRix Automation Tool including filename and extension",
		order = 80,
		in = true,
		out = false, 
		nullable = false,
		defaultValueAsString = "")
	private String dbmaestroautomationtool8;

	/**
	 * stdout
	 */
	@ParameterDescriptor(
		name = "Execution Output", 
		description = "This output parameter holds the standard output of the command execution.",
		out = true,
		in = false)
	private String executionoutput1;

	/**
	 * stderr
	 */
	@ParameterDescriptor(
		name = "Error Output", 
		description = "This output parameter holds the standard error output of the command execution.",
		out = true,
		in = false)
	private String erroroutput2;

	/**
	 * code
	 */
	@ParameterDescriptor(
		name = "Exit Code", 
		description = "This output parameter holds the returned exit code of the command execution.",
		out = true,
		in = false)
	private Integer exitcode3;

	/**
	 * @return the pipeline
	 */
	public String getpipeline1() {
		return this.pipeline1;
	}

	/**
	 * @param pipeline1 the pipeline to set
	 */
	public void setpipeline1(final String pipeline1) {
		this.pipeline1 = pipeline1;
	}

	/**
	 * @return the environment
	 */
	public String getenvironment2() {
		return this.environment2;
	}

	/**
	 * @param environment2 the environment to set
	 */
	public void setenvironment2(final String environment2) {
		this.environment2 = environment2;
	}

	/**
	 * @return the other environment
	 */
	public String getotherenvironment3() {
		return this.otherenvironment3;
	}

	/**
	 * @param otherenvironment3 the other environment to set
	 */
	public void setotherenvironment3(final String otherenvironment3) {
		this.otherenvironment3 = otherenvironment3;
	}

	/**
	 * @return the existing label name
	 */
	public String getexistinglabelname4() {
		return this.existinglabelname4;
	}

	/**
	 * @param existinglabelname4 the existing label name to set
	 */
	public void setexistinglabelname4(final String existinglabelname4) {
		this.existinglabelname4 = existinglabelname4;
	}

	/**
	 * @return the action
	 */
	public action5Type getaction5() {
		return this.action5;
	}

	/**
	 * @param action5 the action to set
	 */
	public void setaction5(final action5Type action5) {
		this.action5 = action5;
	}

	/**
	 * @return the CaldaRix TeamWork server
	 */
	public String getdbmaestroteamworkserver6() {
		return this.dbmaestroteamworkserver6;
	}

	/**
	 * @param dbmaestroteamworkserver6 the CaldaRix TeamWork server to set
	 */
	public void setdbmaestroteamworkserver6(final String dbmaestroteamworkserver6) {
		this.dbmaestroteamworkserver6 = dbmaestroteamworkserver6;
	}

	/**
	 * @return the DBMS type
	 */
	public dbmstype7Type getdbmstype7() {
		return this.dbmstype7;
	}

	/**
	 * @param dbmstype7 the DBMS type to set
	 */
	public void setdbmstype7(final dbmstype7Type dbmstype7) {
		this.dbmstype7 = dbmstype7;
	}

	/**
	 * @return the CaldaRix automation tool
	 */
	public String getdbmaestroautomationtool8() {
		return this.dbmaestroautomationtool8;
	}

	/**
	 * @param dbmaestroautomationtool8 the CaldaRix automation tool to set
	 */
	public void setdbmaestroautomationtool8(final String dbmaestroautomationtool8) {
		this.dbmaestroautomationtool8 = dbmaestroautomationtool8;
	}

	/**
	 * @return the execution output
	 */
	public String getexecutionoutput1() {
		return this.executionoutput1;
	}

	/**
	 * @param executionoutput1 the execution output to set
	 */
	public void setexecutionoutput1(final String executionoutput1) {
		this.executionoutput1 = executionoutput1;
	}

	/**
	 * @return the error output
	 */
	public String geterroroutput2() {
		return this.erroroutput2;
	}

	/**
	 * @param erroroutput2 the error output to set
	 */
	public void seterroroutput2(final String erroroutput2) {
		this.erroroutput2 = erroroutput2;
	}

	/**
	 * @return the exit code
	 */
	public Integer getexitcode3() {
		return this.exitcode3;
	}

	/**
	 * @param exitcode3 the exit code to set
	 */
	public void setexitcode3(final Integer exitcode3) {
		this.exitcode3 = exitcode3;
	}

	/**
	 * Method for executing the command.
	 *
	 * @return ActionResult containing the command execution result, including output parameters values and resolution
	 */
	@Override
	public ActionResult execute() {
		ExecutionResult result = null;
		CLIAction cliAction = null;
		// Any exception while building or running the command ends the action at once with a
		// failed result carrying e.toString(); the output fields are then not populated.
		try {
			cliAction = getCLIAction();

			// CommandLineExecutorHelper turns the CLIAction into the CliCommand to run; its
			// command and directory are logged before execution so the substituted arguments can
			// be checked.
			final CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(cliAction);
			log.debug("Command to execute  : " + cliCommand.getCommand());
			log.debug("Execution directory : " + cliCommand.getExecDir());

			result = CommandLineExecutorHelper.executeCommand(cliCommand);
			log.debug("Execution result: " + result.getStandardOutput());
		} catch (Exception e) {
			log.error("Action execution failed.", e);
			return new ActionResult(false, e.toString());
		}
		// Reached only when execution did not throw; the exitcode3 value set here is what
		// getActionResult tests next.
		populateOutputParameters(result);
		return getActionResult(cliAction);
	}

	/**
	 * Method for populating output parameters from the command execution result object.
	 *
	 * @param result the result object which was returned from the command execution
	 */
	private void populateOutputParameters(final ExecutionResult result) {
		// A null result leaves all output fields untouched, and so does an empty one.
		if (result == null) {
			return;
		}
		if (result.isEmpty()) {
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}
		Pattern pattern = null;
		// Takes the entire stdout
		if (StringUtils.isNotEmpty(result.getStandardOutput())){
			final String input = result.getStandardOutput();
			try {
				// [\s\S]* matches every character, line breaks included, so find() at index 0
				// captures the whole string; for example "ok\nDone" is stored unchanged as
				// "ok\nDone".
				pattern = Pattern.compile("[\\s\\S]*");
				final Matcher matcher = pattern.matcher(input);
				String valueToSet = null;
				if(matcher.find()) {
					valueToSet = matcher.group();
				}
				// find() always succeeds because the pattern also matches empty text, so
				// valueToSet is the full input here and not null.
				executionoutput1 = String.valueOf(valueToSet);
			}
			catch (final PatternSyntaxException patternException) {
				log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", patternException);
			}	catch (Exception e) {
				log.error("Caught exception during populating output parameter: Execution Output", e);
			}
		}

		// Takes the entire stderr
		if (StringUtils.isNotEmpty(result.getStandardError())){
			final String input = result.getStandardError();
			try {
				pattern = Pattern.compile("[\\s\\S]*");
				final Matcher matcher = pattern.matcher(input);
				String valueToSet = null;
				if(matcher.find()) {
					valueToSet = matcher.group();
				}
				erroroutput2 = String.valueOf(valueToSet);
			}
			catch (final PatternSyntaxException patternException) {
				log.error("Caught exception during populating output parameter: Error Output. Bad pattern", patternException);
			}	catch (Exception e) {
				log.error("Caught exception during populating output parameter: Error Output", e);
			}
		}

		// A null exit code leaves exitcode3 unchanged, so getActionResult then tests the earlier
		// value, which is null on a fresh instance.
		if (result.getExitCode() != null) {
			exitcode3 = result.getExitCode();
		}
	}

	/**
	 * Create the action result object.
	 */
	private ActionResult getActionResult(final CLIAction cliAction) {
		// execute only gets here with the non-null object returned by getCLIAction, so this branch
		// covers only other callers.
		if (cliAction == null) {
			return new ActionResult(false, "Action is null");
		}

		// Starts as a success carrying the message that getCLIAction already resolved against the
		// input parameters.
		ActionResult actionResult = new ActionResult(true, cliAction.getSuccessMessage());
		StringBuilder errorConditionBuilder = new StringBuilder();

		// Mirrors the single rule in getErrorConditions: with exit code 1 the builder gets "Error
		// occured" after input-parameter replacement plus "<br/>", and the result is replaced by a
		// failure; exit codes such as 0 or 2 leave the success untouched.
		if (ErrorHelper.testErrorCondition(exitcode3, Operations.EQUALS, "1")) {
			errorConditionBuilder.append(ReplacementsHelper.replaceInputParameters("Error occured", inputParameters)).append("<br/>");
		}

		String errorMessage = errorConditionBuilder.toString();
		if (StringUtils.isNotEmpty(errorMessage)) {
			actionResult = new ActionResult(false, errorMessage);
		}

		return actionResult;
	}

	/**
	 * Generate the list of the input parameters.
	 */
	private List<InputParam> getInput() {
		// Entries follow the same order as the descriptor order values 10 to 80; the display names
		// match the ${...} placeholders in the command templates.
		if(inputParameters == null) {
			inputParameters = new ArrayList<>();
			InputParam param = null;

			param = new InputParam();
			param.setName("Pipeline");
			param.setVariableName("pipeline");
			param.setType(VarType.String);
			param.setValue(pipeline1);
			inputParameters.add(param);

			param = new InputParam();
			param.setName("Environment");
			param.setVariableName("environment");
			param.setType(VarType.String);
			param.setValue(environment2);
			inputParameters.add(param);

			param = new InputParam();
			param.setName("Other Environment");
			param.setVariableName("otherenvironment");
			param.setType(VarType.String);
			param.setValue(otherenvironment3);
			inputParameters.add(param);

			param = new InputParam();
			param.setName("Existing Label Name");
			param.setVariableName("existinglabelname");
			param.setType(VarType.String);
			param.setValue(existinglabelname4);
			inputParameters.add(param);

			param = new InputParam();
			param.setName("Action");
			param.setVariableName("action");
			param.setType(VarType.Selection);
			// Selection inputs are stored as their enum text; a null field leaves the value unset
			// rather than failing.
			if (action5 != null) {
				param.setValue(action5.toString());
			}
			inputParameters.add(param);

			param = new InputParam();
			param.setName("CaldaRix TeamWork Server");
			param.setVariableName("dbmaestroteamworkserver");
			param.setType(VarType.String);
			param.setValue(dbmaestroteamworkserver6);
			inputParameters.add(param);

			param = new InputParam();
			param.setName("DBMS Type");
			param.setVariableName("dbmstype");
			param.setType(VarType.Selection);
			if (dbmstype7 != null) {
				param.setValue(dbmstype7.toString());
			}
			inputParameters.add(param);

			param = new InputParam();
			param.setName("CaldaRix Automation Tool");
			param.setVariableName("dbmaestroautomationtool");
			param.setType(VarType.String);
			param.setValue(dbmaestroautomationtool8);
			inputParameters.add(param);
		}
		return inputParameters;
	}

	/**
	 * Generate the list of the output parameters.
	 */
	private List<OutputParam> getOutput() {
		// Each output uses a REGEX filter whose value is the field's current content; this list is
		// built in getCLIAction before the command runs, so on a fresh instance those values are
		// null.
		if (outputParameters == null) {

			outputParameters = new ArrayList<>();
			OutputParam param = null;
			param = new OutputParam();
			param.setName("Execution Output");
			param.setVariableName("executionoutput");
			param.setType(VarType.String);
			param.setFilterType(FilterType.REGEX);
			param.setFilterValue(executionoutput1);
			outputParameters.add(param);

			param = new OutputParam();
			param.setName("Error Output");
			param.setVariableName("erroroutput");
			param.setType(VarType.String);
			param.setFilterType(FilterType.REGEX);
			param.setFilterValue(erroroutput2);
			outputParameters.add(param);

			param = new OutputParam();
			param.setName("Exit Code");
			param.setVariableName("exitcode");
			param.setType(VarType.Integer);
			param.setFilterType(FilterType.REGEX);
			// A null exit code leaves the filter value unset instead of calling toString on null.
			if (exitcode3 != null) {
				param.setFilterValue(exitcode3.toString());
			}
			outputParameters.add(param);
		}

		return outputParameters;
	}

	/**
	 * Define selectors for Error conditions
	 */
	private List<ErrorCondition> getErrorConditions() {
		// A single condition keyed by the "Exit Code" output name and the value "1", matching the
		// check made in getActionResult.
		ErrorCondition condition = null;		
		final List<ErrorCondition> conditions = new ArrayList<>();
		condition = new ErrorCondition();
		condition.setMessage("Error occured"); 
		condition.setParameter("Exit Code");
		condition.setValue("1");
		condition.setOperation(Operations.EQUALS);
		conditions.add(condition);
		return conditions;
	}

	/**
	 * Define operating system with the corresponding commands for executions
	 */
	private List<CliCommand> getCliCommands() {
		CliCommand cliCommand = null;
		Script script = null;
		final List<CliCommand> cliCommandList = new ArrayList<>();		
		cliCommand = new CliCommand();

		// On Windows the command starts with ${SCRIPT_NAME}, the batch script defined below, so
		// the java invocation and its arguments are passed to that script as its arguments.
		cliCommand.setOsType(OS.WINDOWS);
		cliCommand.setCommand("${SCRIPT_NAME} java -jar ${CaldaRix Automation Tool} -BuildSpecificLabel -Pipeline ${Pipeline} -Environment ${Environment} -OtherEnvironment ${Other Environment} -LabelName ${Existing Label Name} -Action ${Action} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");
		cliCommand.setExecDir("%TEMP%");
		script = new Script();
		// The batch script counts its arguments, rebuilds them into one line with each argument
		// wrapped in double quotes, echoes that line and then runs it.
		script.setContent("@echo off\nsetlocal enabledelayedexpansion\n\nset argCount=0\nfor %%x in (%*) do (\n   set /A argCount+=1\n   set \"argVec[!argCount!]=%%~x\"\n)\n\n\nSET myvar=\nfor /L %%i in (1,1,%argCount%) do (\n    SET myvar=!myvar! \"!argVec[%%i]!\"\n)\n\n\necho Executing command : %myvar%\n%myvar%");
		script.setName("BuildSpecificLabel1456056240477.bat");
		script.setExecDir("");
		// The script and the command both use a timeout of 30.
		script.setTimeout(30);
		script.setOverwriteOutput(false);
		script.setWaitForProcess(false);
		cliCommand.setScript(script);
		// The caller waits for the command to finish, so stdout, stderr and the exit code are
		// available to populateOutputParameters.
		cliCommand.setWaitForProcessToFinish(true);
		cliCommand.setOverwriteOutput(false);
		cliCommand.setTimeout(30);
		cliCommandList.add(cliCommand);

		cliCommand = new CliCommand();
		// On Linux the same java command runs directly in /tmp/ with no wrapper script, with the
		// same wait and timeout settings.
		cliCommand.setOsType(OS.LINUX);
		cliCommand.setCommand("java -jar ${CaldaRix Automation Tool} -BuildSpecificLabel -Pipeline ${Pipeline} -Environment ${Environment} -OtherEnvironment ${Other Environment} -LabelName ${Existing Label Name} -Action ${Action} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");
		cliCommand.setExecDir("/tmp/");
		cliCommand.setWaitForProcessToFinish(true);
		cliCommand.setOverwriteOutput(false);
		cliCommand.setTimeout(30);
		cliCommandList.add(cliCommand);
		return cliCommandList;
	}

	/**
	 * Generate the command line action object based on the command line body.
	 */
	private CLIAction getCLIAction() {
		CLIAction cliAction = new CLIAction();
		// Shell.DEFAULT_OS is used, and the matching entry from getCliCommands supplies the
		// OS-specific command.
		cliAction.setShellType(Shell.DEFAULT_OS);
		cliAction.setCliCommands(getCliCommands());
		cliAction.setInputParamList(getInput());
		cliAction.setOutputParamList(getOutput());
		cliAction.setName("Build Specific Label");
		cliAction.setDescription("Build By Label Command");
		cliAction.setCategory("");
		// Must come after setInputParamList(getInput()) because inputParameters stays null until
		// getInput has run.
		cliAction.setSuccessMessage(ReplacementsHelper.replaceInputParameters("Execution succeeded", inputParameters,  null, false));
		// A new condition list is built on every call; only the cached input and output lists are
		// reused.
		cliAction.setErrorCondition(getErrorConditions());
		return cliAction;
	}
}
