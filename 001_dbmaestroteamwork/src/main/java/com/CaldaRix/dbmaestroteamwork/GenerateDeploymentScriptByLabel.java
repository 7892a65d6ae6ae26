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
 * Runs the automation tool jar through a generated batch script to produce a deployment script for
 * a pipeline, environment and existing label, and exposes standard output, standard error and exit
 * code as outputs.
 */
@ActionDescriptor(
		name = "Generate Deployment Script By Label", 
		description = "Generate Deployment Script By Label Command",
		category = "CaldaRix TeamWork.Advanced Commands"
		)
public class GenerateDeploymentScriptByLabel extends Action {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(GenerateDeploymentScriptByLabel.class);
	private static final String SCAPE_CHAR = "\\";
	
	private List<InputParam> inputParameters = null;
	private List<OutputParam> outputParameters = null;

	@ParameterDescriptor(
	        name = "Pipeline",
	        description = "Pipeline name",
	        order = 10,
	        defaultValueAsString="",
	        out=false,
	        in=true,
	        nullable = false)
	private String pipeline1;

	@ParameterDescriptor(
	        name = "Environment",
	        description = "Environment name",
	        order = 20,
	        defaultValueAsString="",
	        out=false,
	        in=true,
	        nullable = false)
	private String environment2;

	@ParameterDescriptor(
	        name = "Other Environment",
	        description = "Used to specify a specific Environment to be used for comparison.\nIf not specified, next environment, from the pipeline will be taken.",
	        order = 30,
	        defaultValueAsString="",
	        out=false,
	        in=true,
	        nullable = true)
	private String otherenvironment3;

	@ParameterDescriptor(
	        name = "Existing Label Name",
	        description = "Label Name",
	        order = 40,
	        defaultValueAsString="",
	        out=false,
	        in=true,
	        nullable = false)
	private String existinglabelname4;

	/**
	 * toString returns the label that fills ${Action} in the command line, so changing a label
	 * changes the argument passed to the tool.
	 */
	enum action5Type  {
		Forward("Forward"),
		Rollback("Rollback");

		private String value;

		action5Type(String value) {
			this.value = value;
		}
		
		@Override
		public String toString() {
			return value;
		}
	}
	
	enum action6Type  {
		forward("forward"),
		refresh("refresh"),
		rollback("rollback");

		private String value;

		action6Type(String value) {
			this.value = value;
		}
		
		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * defaultValueAsString has to name a constant of action5Type. The field initializer uses the
	 * same constant, Forward.
	 */
	@ParameterDescriptor(
	        name = "Action",
	        description = "Specify Action type, forward for the next environment in pipeline.\nrefresh to take new version from next environment to this one, and rollback to revert changes made from latest label.\nDefault action type is forward",
	        order = 50,
	        defaultValueAsString="Forward",
	        out=false,
	        in=true,
	        nullable = false)
	private action5Type action5= action5Type.Forward;


	@ParameterDescriptor(
	        name = "CaldaRix TeamWork Server",
	        description = "Hostname or address of TeamWork server",
	        order = 60,
	        defaultValueAsString="",
	        out=false,
	        in=true,
	        nullable = false)
	private String dbmaestroteamworkserver6;

	/**
	 * toString returns the label that fills ${DBMS Type} in the command line.
	 */
	enum dbmstype7Type  {
		Oracle("Oracle"),
		SQL("SQL");

		private String value;
		dbmstype7Type (String value) {
			this.value = value;
		}
		
		@Override
		public String toString() {
			return value;
		}
	}


	@ParameterDescriptor(
	        name = "DBMS Type",
	        description = "Database type: Oracle/SQL",
	        order = 70,
	        defaultValueAsString="",
	        out=false,
	        in=true,
	        nullable = false)
	private dbmstype7Type dbmstype7;

	enum db8Type  {
		Oracle("Oracle"),
		SQL("SQL");

		private String value;
		db8Type (String value) {
			this.value = value;
		}
		
		@Override
		public String toString() {
			return value;
		}
	}


	@ParameterDescriptor(
	        name = "CaldaRix Automation Tool",
	        description = "Full path to CaldaRix Automation Tool including filename and extension",
	        order = 80,
	        defaultValueAsString="",
	        out=false,
	        in=true,
	        nullable = false)
	private String dbmaestroautomationtool8;

	@ParameterDescriptor(
	        name = "Execution Output",
	        description = "This output parameter holds the standard output of the command execution.",
	        out=true,
	        in=false)
	private String executionoutput1;

	@ParameterDescriptor(
	        name = "Error Output",
	        description = "This output parameter holds the standard error output of the command execution.",
	        out=true,
	        in=false)
	private String erroroutput2;

	@ParameterDescriptor(
	        name = "Exit Code",
	        description = "This output parameter holds the returned exit code of the command execution.",
	        out=true,
	        in=false)
	private Integer exitcode3;


	/***
	 * Getter method for parameter: Pipeline
	 */
	public String getpipeline1() {
		return pipeline1;
	}

	/***
	 * Setter method for parameter: Pipeline
	 */
	public void setpipeline1( String pipeline1) {
		this.pipeline1 = pipeline1;
	}

	/***
	 * Getter method for parameter: Environment
	 */
	public String getenvironment2() {
		return environment2;
	}

	/***
	 * Setter method for parameter: Environment
	 */
	public void setenvironment2( String environment2) {
		this.environment2 = environment2;
	}

	/***
	 * Getter method for parameter: Other Environment
	 */
	public String getotherenvironment3() {
		return otherenvironment3;
	}

	/***
	 * Setter method for parameter: Other Environment
	 */
	public void setotherenvironment3( String otherenvironment3) {
		this.otherenvironment3 = otherenvironment3;
	}

	/***
	 * Getter method for parameter: Existing Label Name
	 */
	public String getexistinglabelname4() {
		return existinglabelname4;
	}

	/***
	 * Setter method for parameter: Existing Label Name
	 */
	public void setexistinglabelname4( String existinglabelname4) {
		this.existinglabelname4 = existinglabelname4;
	}

	/***
	 * Getter method for parameter: Action
	 */
	public action5Type getaction5() {
		return action5;
	}

	/***
	 * Setter method for parameter: Action
	 */
	public void setaction5( action5Type action5) {
		this.action5 = action5;
	}

	/***
	 * Getter method for parameter: CaldaRix TeamWork Server
	 */
	public String getdbmaestroteamworkserver6() {
		return dbmaestroteamworkserver6;
	}

	/***
	 * Setter method for parameter: CaldaRix TeamWork Server
	 */
	public void setdbmaestroteamworkserver6( String dbmaestroteamworkserver6) {
		this.dbmaestroteamworkserver6 = dbmaestroteamworkserver6;
	}

	/***
	 * Getter method for parameter: DBMS Type
	 */
	public dbmstype7Type getdbmstype7() {
		return dbmstype7;
	}

	/***
	 * Setter method for parameter: DBMS Type
	 */
	public void setdbmstype7( dbmstype7Type dbmstype7) {
		this.dbmstype7 = dbmstype7;
	}

	/***
	 * Getter method for parameter: CaldaRix Automation Tool
	 */
	public String getdbmaestroautomationtool8() {
		return dbmaestroautomationtool8;
	}

	/***
	 * Setter method for parameter: CaldaRix Automation Tool
	 */
	public void setdbmaestroautomationtool8( String dbmaestroautomationtool8) {
		this.dbmaestroautomationtool8 = dbmaestroautomationtool8;
	}

	/***
	 * Getter method for parameter: Execution Output
	 */
	public String getexecutionoutput1() {
		return executionoutput1;
	}

	/***
	 * Setter method for parameter: Execution Output
	 */
	public void setexecutionoutput1( String executionoutput1) {
		this.executionoutput1 = executionoutput1;
	}

	/***
	 * Getter method for parameter: Error Output
	 */
	public String geterroroutput2() {
		return erroroutput2;
	}

	/***
	 * Setter method for parameter: Error Output
	 */
	public void seterroroutput2( String erroroutput2) {
		this.erroroutput2 = erroroutput2;
	}

	/***
	 * Getter method for parameter: Exit Code
	 */
	public Integer getexitcode3() {
		return exitcode3;
	}

	/***
	 * Setter method for parameter: Exit Code
	 */
	public void setexitcode3( Integer exitcode3) {
		this.exitcode3 = exitcode3;
	}



	/**
	 * This is the entry point method on the Action extension, will be called when our Action will get executed.
	 * Assembles the command using the parameters and executes it.
	 *
	 * @return returns the Action result object.
	 */
	@Override
	public ActionResult execute() {
		ExecutionResult execResult = null;
		CLIAction cliAction = null;

		try {
			cliAction = this.getCLIAction();
			CliCommand cmd = CommandLineExecutorHelper.getExecutionCommand(cliAction);

			log.debug("Command to execute  : " + cmd.getCommand());
			log.debug("Execution directory : " + cmd.getExecDir());

			execResult = CommandLineExecutorHelper.executeCommand(cmd);
			log.debug("Execution result: " + execResult.getStandardOutput());
		} catch (final Exception ex) {
			log.error("Action execution failed.",ex);
			return new ActionResult(false, ex.toString());
		}

		populateOutputParameters(execResult);

		return getActionResult(cliAction);
	}

	/**
	 * Based on the result of the execution the method populates the parameters.
	 * Implementation consists of setting output parameters that are direct implemented such as standard output, standard error and exit code.
	 *
	 * @param execResult The execution result used to populate the output parameters.
	 */
	private void populateOutputParameters(ExecutionResult execResult) {
		// Bail if the result is null
		if (execResult == null) {
			return;
		}

		// When isEmpty() reports true, none of the three output fields is touched, including the
		// exit code.
		if (execResult.isEmpty()) {
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}

		Pattern pattern = null;
		/** populate standard output parameter **/
		if (StringUtils.isNotEmpty(execResult.getStandardOutput())) {
			// The entire standard output as string.
			final String stdOutput = execResult.getStandardOutput();
			try
			{
			  // "[\\s\\S]*" matches any character, including newlines. find() therefore always
			  // succeeds at index 0 and group() returns the whole text. For example, "ok\nDone"
			  // yields "ok\nDone", so match never stays null here.
			  pattern = Pattern.compile("[\\s\\S]*");
			  Matcher stdOutputMatcher = pattern.matcher(stdOutput);
			  String match = null;
			
			  if (stdOutputMatcher.find()){
				  match =  stdOutputMatcher.group();
			  }

			  executionoutput1 = String.valueOf(match);
			}
			catch (PatternSyntaxException ex)
			{
			  log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", ex);
			}
			catch(Exception ex){
			  log.error("Caught exception during populating output parameter: Execution Output",ex);
			}
		}
		/** populate standard error parameter **/
		if (StringUtils.isNotEmpty(execResult.getStandardError())) {
			// The entire standard error as string.
			final String stdError = execResult.getStandardError();
			try
			{
			  // As for standard output, the pattern captures the whole error text, newlines
			  // included.
			  pattern = Pattern.compile("[\\s\\S]*");
			  Matcher stdErrorMatcher = pattern.matcher(stdError);
			  String match = null;
			
			  if (stdErrorMatcher.find()){
				  match =  stdErrorMatcher.group();
			  }

			  erroroutput2 = String.valueOf(match);
			}
			catch (PatternSyntaxException ex)
			{
			  log.error("Caught exception during populating output parameter: Error Output. Bad pattern", ex);
			}
			catch(Exception ex){
			  log.error("Caught exception during populating output parameter: Error Output",ex);
			}
		}
		/** populate exit code parameter **/
		if (execResult.getExitCode() != null) {
			exitcode3 = execResult.getExitCode();
		}
	}

	/**
	 *  Create ActionResult object based on the status of the errors.
	 *  Check exit code and set the appropriate error message.
	 *
	 *  @return The ActionResult object will successful false if any of the errors conditions are met, otherwise success and message from CLI action.
	 */
	private ActionResult getActionResult(CLIAction cliAction) {
		if (cliAction == null)
		{
			return new ActionResult(false, "Action is null");
		}

		// Create result object containing the CLI action success message.
		// If at least one of the errors test is true this will be overwritten with actual error.
		ActionResult actionResult = new ActionResult(true, cliAction.getSuccessMessage());
		StringBuilder sb = new StringBuilder();

		// Exit code 1 is the only value tested here. Any other code, including other nonzero ones,
		// keeps the success result. The message goes through input-parameter replacement, using
		// the list built by getInput during getCLIAction.
		if (ErrorHelper.testErrorCondition(exitcode3, Operations.EQUALS, "1")) {
			sb.append(ReplacementsHelper.replaceInputParameters("Error occured", inputParameters)).append("<br/>");
		}

		String errorMessage = sb.toString();
		if (StringUtils.isNotEmpty(errorMessage)) {
			actionResult = new ActionResult(false, errorMessage);
		}

		return actionResult;
	}

	/**
	 * Builds the CLIAction input parameters list, based on the @ParameterDescriptor annotated action's fields.
	 *
	 * @return a list with the CLIAction input parameters.
	 */
	private List<InputParam> getInput() {
		// The list is built once and cached. Values are read from the fields on the first call, so
		// setter calls made later reach neither the command nor the success message.
		if (inputParameters == null) {
			inputParameters = new ArrayList<>();
			InputParam inputParam = null;

			/** Pipeline  **/
			inputParam = new InputParam();
			inputParam.setName("Pipeline");
			inputParam.setVariableName("pipeline");
			inputParam.setType(VarType.String);
			inputParam.setValue(pipeline1);
			inputParameters.add(inputParam);

			/** Environment  **/
			inputParam = new InputParam();
			inputParam.setName("Environment");
			inputParam.setVariableName("environment");
			inputParam.setType(VarType.String);
			inputParam.setValue(environment2);
			inputParameters.add(inputParam);

			/** Other Environment  **/
			inputParam = new InputParam();
			inputParam.setName("Other Environment");
			inputParam.setVariableName("otherenvironment");
			inputParam.setType(VarType.String);
			inputParam.setValue(otherenvironment3);
			inputParameters.add(inputParam);

			/** Existing Label Name  **/
			inputParam = new InputParam();
			inputParam.setName("Existing Label Name");
			inputParam.setVariableName("existinglabelname");
			inputParam.setType(VarType.String);
			inputParam.setValue(existinglabelname4);
			inputParameters.add(inputParam);

			/** Action  **/
			inputParam = new InputParam();
			inputParam.setName("Action");
			inputParam.setVariableName("action");
			inputParam.setType(VarType.Selection);
			// A null action leaves the value unset. The Forward default covers the case where no
			// setter call replaced it.
			if (action5 != null)
				inputParam.setValue(action5.toString());
			inputParameters.add(inputParam);

			/** CaldaRix TeamWork Server  **/
			inputParam = new InputParam();
			inputParam.setName("CaldaRix TeamWork Server");
			inputParam.setVariableName("dbmaestroteamworkserver");
			inputParam.setType(VarType.String);
			inputParam.setValue(dbmaestroteamworkserver6);
			inputParameters.add(inputParam);

			/** DBMS Type  **/
			inputParam = new InputParam();
			inputParam.setName("DBMS Type");
			inputParam.setVariableName("dbmstype");
			inputParam.setType(VarType.Selection);
			// dbmstype7 has no default, so it stays null unless set, and the DBMS Type value is
			// then left unset.
			if (dbmstype7 != null)
				inputParam.setValue(dbmstype7.toString());
			inputParameters.add(inputParam);

			/** CaldaRix Automation Tool  **/
			inputParam = new InputParam();
			inputParam.setName("CaldaRix Automation Tool");
			inputParam.setVariableName("dbmaestroautomationtool");
			inputParam.setType(VarType.String);
			inputParam.setValue(dbmaestroautomationtool8);
			inputParameters.add(inputParam);

		}

		return inputParameters;
	}

	/**
	 * Builds the CLIAction output parameters list, based on the @ParameterDescriptor annotated action's fields.
	 *
	 * @return a list with the CLIAction output parameters.
	 */
	private List<OutputParam> getOutput() {
		// This list is built during getCLIAction, before the command runs, so the filter values
		// are the output fields as they stand at that point. Like getInput, the list is built once
		// and reused on later calls.
		if (outputParameters == null) {
			outputParameters = new ArrayList<>();
			OutputParam outputParam = null;

			/* Execution Output  */

			outputParam = new OutputParam();
			outputParam.setName("Execution Output");
			outputParam.setVariableName("executionoutput");
			outputParam.setType(VarType.String);
			outputParam.setFilterType(FilterType.REGEX);
			outputParam.setFilterValue(executionoutput1);
			outputParameters.add(outputParam);

			/* Error Output  */

			outputParam = new OutputParam();
			outputParam.setName("Error Output");
			outputParam.setVariableName("erroroutput");
			outputParam.setType(VarType.String);
			outputParam.setFilterType(FilterType.REGEX);
			outputParam.setFilterValue(erroroutput2);
			outputParameters.add(outputParam);

			/* Exit Code  */

			outputParam = new OutputParam();
			outputParam.setName("Exit Code");
			outputParam.setVariableName("exitcode");
			outputParam.setType(VarType.Integer);
			outputParam.setFilterType(FilterType.REGEX);
			// A null exit code leaves the filter value unset rather than passing the text "null".
			if (exitcode3 != null )
				outputParam.setFilterValue(exitcode3.toString());
			outputParameters.add(outputParam);

		}

		return outputParameters;
	}


	/**
	 * Builds the error condition for exit code 1 and returns it in the list.
	 *
	 * @return the list of error conditions.
	 */
	private List<ErrorCondition> getErrorConditions() {
		ErrorCondition condition = null;
		List<ErrorCondition> conditions = new ArrayList<>();

		/* Error Error occured  */
		condition = new ErrorCondition();
		condition.setMessage("Error occured");
		condition.setParameter("Exit Code");
		condition.setValue("1");
		condition.setOperation(Operations.EQUALS);
		conditions.add(condition);
		return conditions;
	}

	/**
	* Builds the list of CLI commands that implement the current action.
	*
	* @return The list of CliCommand object for each supported operation system.
	*/
	private List<CliCommand> getCliCommands() {
		List<CliCommand> cliCommands = new ArrayList<>();
		CliCommand cliCommand = null;
		Script script = null;

		/** Windows Execution Script **/
		cliCommand = new CliCommand();
		cliCommand.setOsType(OS.WINDOWS);
		// Each ${...} placeholder uses the display name given to setName in getInput, such as
		// ${Other Environment}, not the variable name. Renaming either side breaks the
		// substitution. The batch script below runs its own arguments as the command.
		cliCommand.setCommand("${SCRIPT_NAME} java -jar ${CaldaRix Automation Tool} -GenerateDeploymentScriptByLabel -Pipeline ${Pipeline} -Environment ${Environment} -OtherEnvironment ${Other Environment} -LabelName ${Existing Label Name} -Action ${Action} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");
		cliCommand.setExecDir("%TEMP%");

		script = new Script();
		// The script rebuilds its own argument list with each argument wrapped in double quotes,
		// then echoes and runs the result. For the arguments java -jar tool.jar it runs ` "java"
		// "-jar" "tool.jar"`, with a leading space. %%~x strips quotes already present, so a
		// quoted value is not quoted twice. Delayed expansion is required because !argCount! and
		// !myvar! change inside the loops, while %argCount% would expand once before the loop
		// runs.
		script.setContent( "@echo off\n" + 
		"setlocal enabledelayedexpansion"						 +	"\n\n" +
		"set argCount=0"								 +	"\n" +
		"for %%x in (%*) do ("								 +	"\n" +
		"   set /A argCount+=1"							 +	"\n" +
		"   set \"argVec[!argCount!]=%%~x\""					 +	"\n" +
		")"										 +	"\n\n" +
		"\n" +
		"SET myvar="									 +	"\n" +
		"for /L %%i in (1,1,%argCount%) do ("						 +	"\n" +
		"    SET myvar=!myvar! \"!argVec[%%i]!\""					 +	"\n" +
		")"										 +	"\n\n" +
		"\n" +
		"echo Executing command : %myvar%"						 +	"\n" +
		"%myvar%"											 );

		script.setName("GenerateDeploymentScriptByLabel1456056241227.bat");
		script.setExecDir("");
		script.setTimeout(30);
	    script.setOverwriteOutput(false);
		script.setWaitForProcess(false);
		cliCommand.setScript(script);

		cliCommand.setWaitForProcessToFinish(true);
		cliCommand.setOverwriteOutput(false);
		cliCommand.setTimeout(30);
		cliCommands.add(cliCommand);
		/** Linux Execution Script **/
		cliCommand = new CliCommand();
		cliCommand.setOsType(OS.LINUX);
		cliCommand.setCommand("java -jar ${CaldaRix Automation Tool} -GenerateDeploymentScriptByLabel -Pipeline ${Pipeline} -Environment ${Environment} -OtherEnvironment ${Other Environment} -LabelName ${Existing Label Name} -Action ${Action} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");
		cliCommand.setExecDir("/tmp/");
		cliCommand.setWaitForProcessToFinish(true);
		cliCommand.setOverwriteOutput(false);
		cliCommand.setTimeout(30);
		cliCommands.add(cliCommand);

		return cliCommands;
	}




	/**
	 * Builds the CLIAction object.
	 *
	 * @return The CLIAction bean object that is used by the CLI action execution mechanism to run the command.
	 */
	private CLIAction getCLIAction() {
		CLIAction cliAction = new CLIAction();

		cliAction.setShellType(Shell.DEFAULT_OS);
		cliAction.setCliCommands(getCliCommands());
		cliAction.setInputParamList(getInput());
		cliAction.setOutputParamList(getOutput());

		cliAction.setName("Generate Deployment Script By Label");
		cliAction.setDescription("Generate Deployment Script By Label Command");
		cliAction.setCategory("Advanced Commands");

		// This reads the inputParameters field directly. The field is filled only because getInput
		// ran at setInputParamList above, so this line must stay after that call.
		cliAction.setSuccessMessage(ReplacementsHelper.replaceInputParameters("Execution succeeded", inputParameters, null,false));

		cliAction.setErrorCondition(getErrorConditions());
		return cliAction;
	}
}
