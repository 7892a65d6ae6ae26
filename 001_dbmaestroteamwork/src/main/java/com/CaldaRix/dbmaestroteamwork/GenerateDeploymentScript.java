/*
 * Defines a platform action that runs an external Java tool with a -GenerateDeploymentScript
 * switch and reports what it printed and returned. execute builds a CLIAction from the annotated
 * input fields (getInput), the output descriptors (getOutput), per-OS command lines
 * (getCliCommands) and an exit-code error rule (getErrorConditions). The command-line helper turns
 * that action into one command and runs it. The captured stdout, stderr and exit code are copied
 * into the output fields, and then getActionResult decides between success and failure. The input
 * and output lists are cached in fields on first use and shared, so getCLIAction must run before
 * getActionResult reads inputParameters.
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

@ActionDescriptor(

		name = "Generate Deployment Script",
		description = "Generate Deployment Script Command",
		category = "CaldaRix TeamWork.Advanced Commands"
)
public class GenerateDeploymentScript extends Action {

	/**
     * The Constant serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The logger.
     */
    private static final Logger log = Logger.getLogger(GenerateDeploymentScript.class);

    private static final String SCAPE_CHAR = "\\";

    /**
     * Both lists start null and are built once, by getInput and getOutput. getActionResult reads
     * inputParameters directly and relies on getCLIAction having filled it earlier in the same
     * execute call.
     */
    private List<InputParam> inputParameters = null;
    private List<OutputParam> outputParameters = null;

	// Input parameter Pipeline
    @ParameterDescriptor(

		name = "Pipeline",
		description = "Pipeline name",
		out = false,
		in = true,
		nullable = false,
		order = 10,
		defaultValueAsString = ""
    )
    private String pipeline1;

    // Input parameter Environment
    @ParameterDescriptor(

		name = "Environment",
		description = "Environment name",
		out = false,
		in = true,
		nullable = false,
		order = 20,
		defaultValueAsString = ""
    )
    private String environment2;

    // Input parameter Other Environment
    @ParameterDescriptor(

		name = "Other Environment",
		description = "Used to specify a specific Environment to be used for comparison.\n" 
				    + "If not specified, next environment, from the pipeline will be taken.",
		out = false,
		in = true,
		nullable = true,
		order = 30,
		defaultValueAsString = ""
    )
    private String otherenvironment3;

    // Enum ActionMode
    enum ActionMode {

    	forward("forward"),
    	refresh("refresh"),
    	rollback("rollback");

    	private String value;

    	ActionMode(String value) {

    		this.value = value;
    	}

    	public String toString() {

    		return this.value;
    	}
    }

    // Input parameter Action
    enum action4Type {

    	/**
    	 * toString returns the stored text, which here equals the constant name; getInput sends
    	 * that text as the Action value, so Rollback becomes "Rollback".
    	 */
    	Forward("Forward"),
    	Rollback("Rollback");

    	private String value;

    	action4Type(String value) {

    		this.value = value;
    	}

    	public String toString() {

    		return this.value;
    	}
    }

    /**
     * The default is Forward both in the descriptor and in the field initializer. getInput
     * therefore has an Action value to send unless setaction4(null) was called.
     */
    @ParameterDescriptor(

		name = "Action",
		description = "Specify Action type, forward for the next environment in pipeline.\n"
				    + "refresh to take new version from next environment to this one, and rollback to revert changes made from latest label.\n"
				    + "Default action type is forward",
		out = false,
		in = true,
		nullable = false,
		order = 40,
		defaultValueAsString = "Forward"
    )
    private action4Type action4 = action4Type.Forward;

    // Input parameter CaldaRix TeamWork Server
    @ParameterDescriptor(

		name = "CaldaRix TeamWork Server",
		description = "Hostname or address of TeamWork server",
		out = false,
		in = true,
		nullable = false,
		order = 50,
		defaultValueAsString = ""
    )
    private String dbmaestroteamworkserver5;

    // Enum DbmsType
    enum dbmstype6Type {

    	/**
    	 * getInput passes the chosen constant's text, Oracle or SQL, under the name "DBMS Type",
    	 * which is also the placeholder that fills -db in both command lines.
    	 */
    	Oracle("Oracle"),
    	SQL("SQL");

    	private String value;

    	dbmstype6Type(String value) {

    		this.value = value;
    	}

    	public String toString() {

    		return this.value;
    	}
    }

    // Enum DbType
    enum DbType {

    	Oracle("Oracle"),
    	SQL("SQL");

    	private String value;

    	DbType(String value) {

    		this.value = value;
    	}

    	public String toString() {

    		return this.value;
    	}
    }

    // Input parameter DBMS Type
    @ParameterDescriptor(

		name = "DBMS Type",
		description = "Database type: Oracle/SQL",
		out = false,
		in = true,
		nullable = false,
		order = 60,
		defaultValueAsString = ""
    )
    private dbmstype6Type dbmstype6;

    // Input parameter CaldaRix Automation Tool
    @ParameterDescriptor(

		name = "CaldaRix Automation Tool",
		description = "Full path to CaldaRix Automation Tool including filename and extension",
		out = false,
		in = true,
		nullable = false,
		order = 70,
		defaultValueAsString = ""
    )
    private String dbmaestroautomationtool7;

    // Output parameter Execution Output
    @ParameterDescriptor(

		name = "Execution Output",
		description = "This output parameter holds the standard output of the command execution.",
		out = true,
		in = false
    )
    private String executionoutput1;

    // Output parameter Error Output
    @ParameterDescriptor(

		name = "Error Output",
		description = "This output parameter holds the standard error output of the command execution.",
		out = true,
		in = false
    )
    private String erroroutput2;

    // Output parameter Exit Code
    @ParameterDescriptor(

		name = "Exit Code",
		description = "This output parameter holds the returned exit code of the command execution.",
		out = true,
		in = false
    )
    private Integer exitcode3;

    /** Property methods. */

    public String getpipeline1() {
		return pipeline1;
	}

	public void setpipeline1(String pipeline1) {
		this.pipeline1 = pipeline1;
	}

	public String getenvironment2() {
		return environment2;
	}

	public void setenvironment2(String environment2) {
		this.environment2 = environment2;
	}

	public String getotherenvironment3() {
		return otherenvironment3;
	}

	public void setotherenvironment3(String otherenvironment3) {
		this.otherenvironment3 = otherenvironment3;
	}

	public action4Type getaction4() {
		return action4;
	}

	public void setaction4(action4Type action4) {
		this.action4 = action4;
	}

	public String getdbmaestroteamworkserver5() {
		return dbmaestroteamworkserver5;
	}

	public void setdbmaestroteamworkserver5(String dbmaestroteamworkserver5) {
		this.dbmaestroteamworkserver5 = dbmaestroteamworkserver5;
	}

	public dbmstype6Type getdbmstype6() {
		return dbmstype6;
	}

	public void setdbmstype6(dbmstype6Type dbmstype6) {
		this.dbmstype6 = dbmstype6;
	}

	public String getdbmaestroautomationtool7() {
		return dbmaestroautomationtool7;
	}

	public void setdbmaestroautomationtool7(String dbmaestroautomationtool7) {
		this.dbmaestroautomationtool7 = dbmaestroautomationtool7;
	}

	public String getexecutionoutput1() {
		return executionoutput1;
	}

	public void setexecutionoutput1(String executionoutput1) {
		this.executionoutput1 = executionoutput1;
	}

	public String geterroroutput2() {
		return erroroutput2;
	}

	public void seterroroutput2(String erroroutput2) {
		this.erroroutput2 = erroroutput2;
	}

	public Integer getexitcode3() {
		return exitcode3;
	}

	public void setexitcode3(Integer exitcode3) {
		this.exitcode3 = exitcode3;
	}

	/**
     * Template method for update Action's state.
     *
     * @return the action result
     */
    @Override
    public ActionResult execute() {

    	// Both values are declared outside the try so the steps after it can use them. Any
    	// exception inside the try, from building the action to running the command, returns a
    	// failure before output parameters are populated or error conditions are checked.
    	CLIAction cliAction = null;
    	ExecutionResult result = null;
    	try {

    		cliAction = getCLIAction();
    		// The helper reduces the action's per-OS command list to the single command that is
    		// logged and executed below.
    		CliCommand executionCommand = CommandLineExecutorHelper.getExecutionCommand(cliAction);

    		log.debug("Command to execute  : " + executionCommand.getCommand());
    		log.debug("Execution directory : " + executionCommand.getExecDir());
    		result = CommandLineExecutorHelper.executeCommand(executionCommand);
    		log.debug("Execution result: " + result.getStandardOutput());
    	}
    	catch (Exception e) {

    		log.error("Action execution failed.", e);
    		// The failure message is the exception's toString, which is its class name followed by
    		// its message if it has one.
    		return new ActionResult(false, e.toString());
    	}

    	// This must run before getActionResult, because the exit-code test there reads exitcode3
    	// and only this call sets it.
    	populateOutputParameters(result);

    	return getActionResult(cliAction);
    }

    /**
     *  Populate output parameters
     *
     *  @param result
     */
    private void populateOutputParameters(ExecutionResult result) {

    	// A null or empty result leaves all three output fields as they were.
    	if (result == null) {

    		return;
    	}
    	if (result.isEmpty()) {

    		log.debug("Execution result is empty: skip populate parameters phasis!");
    		return;
    	}

	    String filterValue = null;

	    if (StringUtils.isNotEmpty(result.getStandardOutput())) {

	    	String stringToSearch = result.getStandardOutput();

	    	try {

	    		// The pattern matches any run of characters, line breaks included, so find()
	    		// matches the whole text from its start. For example, "done\nok" gives the group
	    		// "done\nok". Because stdout is non-empty here, find succeeds and filterValue is
	    		// never null at the valueOf call.
	    		Pattern pattern = Pattern.compile("[\\s\\S]*");
	    		Matcher matcher = pattern.matcher(stringToSearch);
	    		filterValue = null;
	    		if (matcher.find()) {

	    			filterValue = matcher.group();
	    		}
	    			// This line is reached only for non-empty stdout; a null or empty stdout
	    			// leaves executionoutput1 unchanged.
	    			executionoutput1 = String.valueOf(filterValue);
	    	} catch(PatternSyntaxException e){

	    		log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
	    	} catch(Exception ex) {

	    		log.error("Caught exception during populating output parameter: Execution Output", ex);
	    	}
	    }
	    // This applies the same whole-text capture to stderr and stores it in erroroutput2; an
	    // empty stderr leaves that field untouched.
	    if (StringUtils.isNotEmpty(result.getStandardError())) {

	    	String stringToSearch = result.getStandardError();

	    	try {

	    		Pattern pattern = Pattern.compile("[\\s\\S]*");
	    		Matcher matcher = pattern.matcher(stringToSearch);
	    		filterValue = null;
	    		if (matcher.find()) {

	    			filterValue = matcher.group();
	    		}

	    			erroroutput2 = String.valueOf(filterValue);
	    	} catch(PatternSyntaxException e){

	    		log.error("Caught exception during populating output parameter: Error Output. Bad pattern", e);
	    	} catch(Exception ex) {

	    		log.error("Caught exception during populating output parameter: Error Output", ex);
	    	}
	    }
	    // exitcode3 stays null when the result carries no exit code, and that null is what
	    // getActionResult then hands to the error test.
	    if (result.getExitCode() != null) {

	    	exitcode3 = result.getExitCode();
	    }
    }

    /**
     *  Method will return action result according to action and error conditions.
     *
     *  @param action
     *  @return action result
     */
    private ActionResult getActionResult(CLIAction action) {

    	// execute always passes the action it built, but this guard turns a null into a failure
    	// instead of dereferencing it.
    	if (action == null) {

    		return new ActionResult(false, "Action is null");
    	}

    	// The result starts as a success with the message set in getCLIAction; the checks below
    	// can only replace it with a failure.
    	ActionResult result = new ActionResult(true, action.getSuccessMessage());

    	StringBuilder sb = new StringBuilder();

    	// Test conditions
    	
    	// Test error condition: Error occured
    	if (ErrorHelper.testErrorCondition(exitcode3, Operations.EQUALS, "1")) {

    		// This is the same rule that getErrorConditions declares: exit code equal to "1". The
    		// message is passed through input-parameter replacement using the list cached by
    		// getInput and is terminated with <br/>. An exit code of 1 therefore yields the
    		// failure text "Error occured<br/>".
    		sb.append(ReplacementsHelper.replaceInputParameters("Error occured", inputParameters)).append("<br/>");
    	}

    	String actionErrorMessage = sb.toString();
    	// Any appended message turns the whole result into a failure. An empty builder keeps the
    	// success result, for example when the exit code is 0.
    	if (StringUtils.isNotEmpty(actionErrorMessage)) {

    		result = new ActionResult(false, actionErrorMessage);
    	}

    	return result;
    }

    /**
     *  Return list of input parameters.
     */
    private List<InputParam> getInput() {

    	// The list is built only on the first call. Later calls return the same list, so field
    	// values changed after that point are not picked up.
    	if (inputParameters == null) {

    		inputParameters = new ArrayList<InputParam>();

    		InputParam paramPipeline = new InputParam();
    		    paramPipeline.setName("Pipeline");
    		    paramPipeline.setVariableName("pipeline");   // variable name used in command line action
    		    paramPipeline.setType(VarType.String);
    		    // Each value is copied from its field when the list is built; a null field is
    		    // stored as given.
    		    paramPipeline.setValue(pipeline1);
    		    inputParameters.add(paramPipeline);

    		InputParam paramEnvironment = new InputParam();
    		    paramEnvironment.setName("Environment");
    		    paramEnvironment.setVariableName("environment");   // variable name used in command line action
    		    paramEnvironment.setType(VarType.String);
    		    paramEnvironment.setValue(environment2);
    		    inputParameters.add(paramEnvironment);

    		InputParam paramOtherEnvironment = new InputParam();
    		    paramOtherEnvironment.setName("Other Environment");
    		    paramOtherEnvironment.setVariableName("otherenvironment");   // variable name used in command line action
    		    paramOtherEnvironment.setType(VarType.String);
    		    paramOtherEnvironment.setValue(otherenvironment3);
    		    inputParameters.add(paramOtherEnvironment);

    		InputParam paramAction = new InputParam();
    		    paramAction.setName("Action");
    		    paramAction.setVariableName("action");   // variable name used in command line action
    		    paramAction.setType(VarType.Selection);
    		    // A null selection leaves the parameter without a value instead of calling
    		    // toString on null. The DBMS Type check below does the same, since that field has
    		    // no default.
    		    if (action4 != null) {

    		    	paramAction.setValue(action4.toString());
    		    }
    		    inputParameters.add(paramAction);

    		InputParam paramCaldaRixTeamWorkServer = new InputParam();
    		    paramCaldaRixTeamWorkServer.setName("CaldaRix TeamWork Server");
    		    paramCaldaRixTeamWorkServer.setVariableName("dbmaestroteamworkserver");   // variable name used in command line action
    		    paramCaldaRixTeamWorkServer.setType(VarType.String);
    		    paramCaldaRixTeamWorkServer.setValue(dbmaestroteamworkserver5);
    		    inputParameters.add(paramCaldaRixTeamWorkServer);

    		InputParam paramDBMSType = new InputParam();
    		    paramDBMSType.setName("DBMS Type");
    		    paramDBMSType.setVariableName("dbmstype");   // variable name used in command line action
    		    paramDBMSType.setType(VarType.Selection);
    		    if (dbmstype6 != null) {

    		    	paramDBMSType.setValue(dbmstype6.toString());
    		    }
    		    inputParameters.add(paramDBMSType);

    		InputParam paramCaldaRixAutomationTool = new InputParam();
    		    paramCaldaRixAutomationTool.setName("CaldaRix Automation Tool");
    		    paramCaldaRixAutomationTool.setVariableName("dbmaestroautomationtool");   // variable name used in command line action
    		    paramCaldaRixAutomationTool.setType(VarType.String);
    		    paramCaldaRixAutomationTool.setValue(dbmaestroautomationtool7);
    		    inputParameters.add(paramCaldaRixAutomationTool);

    	}

    	return inputParameters;
    }

    /**
     *  Return list of output parameters.
     */
    private List<OutputParam> getOutput() {

    	// This list is cached like the input list. Its filter values are copied from the output
    	// fields when it is first built, which during execute happens before the command runs, so
    	// they hold whatever those fields held then.
    	if (outputParameters == null) {

    		outputParameters = new ArrayList<OutputParam>();

    		OutputParam paramExecutionOutput = new OutputParam();
    		    paramExecutionOutput.setName("Execution Output");
    		    paramExecutionOutput.setVariableName("executionoutput");   // variable name used in command line action
    		    paramExecutionOutput.setType(VarType.String);
    		    paramExecutionOutput.setFilterType(FilterType.REGEX);
    		    paramExecutionOutput.setFilterValue(executionoutput1);
    		    outputParameters.add(paramExecutionOutput);

    		OutputParam paramErrorOutput = new OutputParam();
    		    paramErrorOutput.setName("Error Output");
    		    paramErrorOutput.setVariableName("erroroutput");   // variable name used in command line action
    		    paramErrorOutput.setType(VarType.String);
    		    paramErrorOutput.setFilterType(FilterType.REGEX);
    		    paramErrorOutput.setFilterValue(erroroutput2);
    		    outputParameters.add(paramErrorOutput);

    		OutputParam paramExitCode = new OutputParam();
    		    paramExitCode.setName("Exit Code");
    		    paramExitCode.setVariableName("exitcode");   // variable name used in command line action
    		    paramExitCode.setType(VarType.Integer);
    		    paramExitCode.setFilterType(FilterType.REGEX);
    		    // exitcode3 is null before any run, and in that case no filter value is set.
    		    if (exitcode3 != null) {

    		    	paramExitCode.setFilterValue(exitcode3.toString());
    		    }
    		    outputParameters.add(paramExitCode);

    	}

    	return outputParameters;
    }

    /**
     *  Return the error conditions of the action.
     */
    private List<ErrorCondition> getErrorConditions() {

    	// Set error conditions for command
    	ErrorCondition cliError = null;
    	// A fresh list is built on each call, holding one rule: Exit Code EQUALS "1" with the
    	// message "Error occured". getActionResult applies the same test itself.
    	List<ErrorCondition> cliErrors = new ArrayList<ErrorCondition>();

    		cliError = new ErrorCondition();
    		cliError.setMessage("Error occured");
    		cliError.setParameter("Exit Code");
    		cliError.setValue("1");
    		cliError.setOperation(Operations.EQUALS);
    		cliErrors.add(cliError);

    	return cliErrors;
    }

    /**
     * Set the action's commands.
     *
     * @return the cli commands
     */
    private List<CliCommand> getCliCommands() {

    	// The method returns one command per OS. They differ in how java is started, in their
    	// working directory, and in whether a wrapper script is attached.
    	List<CliCommand> cliCommands = new ArrayList<CliCommand>();

    	Script script = null;

    	CliCommand cliCommandWindows = new CliCommand();
    	    cliCommandWindows.setOsType(OS.WINDOWS);
    	    // The ${...} placeholders use the display names that getInput gives the parameters.
    	    // The leading ${SCRIPT_NAME} puts the attached batch file first, so the java command
    	    // line is passed to it as arguments.
    	    cliCommandWindows.setCommand("${SCRIPT_NAME} java -jar ${CaldaRix Automation Tool} -GenerateDeploymentScript -Pipeline ${Pipeline} -Environment ${Environment} -OtherEnvironment ${Other Environment} -Action ${Action} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");
    	    cliCommandWindows.setExecDir("%TEMP%");

    	    script = new Script();
    	    // The batch file counts its arguments and stores each one, with surrounding quotes
    	    // removed by %%~x, in argVec[n]. It then joins them back with each wrapped in double
    	    // quotes, echoes the line and runs it. For example, java -jar t.jar gives myvar =
    	    // "java" "-jar" "t.jar" with a leading space. Delayed expansion is needed because
    	    // argCount and myvar are changed and read with ! inside the same loop body.
    	    script.setContent("@echo off\n" +
    	    		"setlocal enabledelayedexpansion\n" +
    	    		"\n" +
    	    		"set argCount=0\n" +
    	    		"for %%x in (%*) do (\n" +
    	    		"   set /A argCount+=1\n" +
    	    		"   set \"argVec[!argCount!]=%%~x\"\n" +
    	    		")\n" +
    	    		"\n" +
    	    		"\n" +
    	    		"SET myvar=\n" +
    	    		"for /L %%i in (1,1,%argCount%) do (\n" +
    	    		"    SET myvar=!myvar! \"!argVec[%%i]!\"\n" +
    	    		")\n" +
    	    		"\n" +
    	    		"\n" +
    	    		"echo Executing command : %myvar%\n" +
    	    		"%myvar%");
    	    script.setName("GenerateDeploymentScript1456056241071.bat");
    	    script.setExecDir("");
    	    // The script and both commands share the same timeout value of 30. The script is not
    	    // waited on, but the command that launches it waits for its process to finish.
    	    script.setTimeout(30);
    	    script.setOverwriteOutput(false);
    	    script.setWaitForProcess(false);
    	    cliCommandWindows.setScript(script);
    	    cliCommandWindows.setWaitForProcessToFinish(true);
    	    cliCommandWindows.setOverwriteOutput(false);
    	    cliCommandWindows.setTimeout(30);
    	    cliCommands.add(cliCommandWindows);

    	CliCommand cliCommandLinux = new CliCommand();
    	    cliCommandLinux.setOsType(OS.LINUX);
    	    // On Linux, java runs directly with the same arguments, without a wrapper script, from
    	    // /tmp/.
    	    cliCommandLinux.setCommand("java -jar ${CaldaRix Automation Tool} -GenerateDeploymentScript -Pipeline ${Pipeline} -Environment ${Environment} -OtherEnvironment ${Other Environment} -Action ${Action} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");
    	    cliCommandLinux.setExecDir("/tmp/");
    	    cliCommandLinux.setWaitForProcessToFinish(true);
    	    cliCommandLinux.setOverwriteOutput(false);
    	    cliCommandLinux.setTimeout(30);
    	    cliCommands.add(cliCommandLinux);

    	return cliCommands;
    }

	/* Return the action data for execution */
	private CLIAction getCLIAction() {
		CLIAction action = new CLIAction();

		action.setShellType(Shell.DEFAULT_OS);
		action.setCliCommands(getCliCommands());
		// This call must come before setSuccessMessage below, because that line reads the
		// inputParameters field, which getInput fills on its first call. With the order swapped,
		// the first execute would pass null there.
		action.setInputParamList(getInput());
		action.setOutputParamList(getOutput());
		
		action.setName("Generate Deployment Script");
		action.setDescription("Generate Deployment Script Command");
		action.setCategory("Advanced Commands");
		action.setSuccessMessage(ReplacementsHelper.replaceInputParameters("Execution succeeded", inputParameters, null,
				false));
		// A fresh error-condition list is attached each time the action is built.
		action.setErrorCondition(getErrorConditions());

		return action;
	}
}
