/*
 * Runs the check-in command of an external automation tool (a Java jar) through the Nolio RDK
 * command-line helpers and turns its result into an ActionResult. execute asks getCLIAction for a
 * CLIAction; that method gathers the OS-specific commands, the input parameters built from the
 * annotated fields, the output parameters, a success message and an error condition. The command
 * is then run. Its standard output, standard error and exit code are copied into the output
 * fields. getActionResult finally decides success or failure from the exit code. The input and
 * output lists are cached in fields, so getInput must run before anything that reads
 * inputParameters directly.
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

@ActionDescriptor(name = "Check In", description = "Check In Command", category = "CaldaRix TeamWork.Advanced Commands")
public class CheckIn extends Action {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(CheckIn.class);

	private static final String SCAPE_CHAR = "\\";
	
	enum DbType {
		Oracle("Oracle"), 
		SQL("SQL");

		private String value;

		DbType(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	};

	/**
	 * Type of the DBMS Type field; toString returns the plain label, and getInput passes that
	 * label as the selection value substituted for ${DBMS Type}.
	 */
	enum dbmstype7Type {
		Oracle("Oracle"), 
		SQL("SQL");

		private String value;

		dbmstype7Type(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	};


	/* The list of action's input parameters */
	private List<InputParam> inputParameters = null;

	/* The list of action's output parameters */
	private List<OutputParam> outputParameters = null;

	/**
	 * Each input field's annotation name is the same string that getInput sets as the InputParam
	 * name and that appears as a ${...} placeholder in the command lines built by getCliCommands.
	 * Renaming one without the others breaks that link.
	 */
	@ParameterDescriptor(name = "Pipeline", description = "Pipeline name", out = false, in = true, nullable = false, order = 10, defaultValueAsString = "")
	private  String pipeline1;

	@ParameterDescriptor(name = "Environment", description = "Environment name", out = false, in = true, nullable = false, order = 20, defaultValueAsString = "")
	private  String environment2;

	@ParameterDescriptor(name = "Comment", description = "Comment about this Check In", out = false, in = true, nullable = false, order = 30, defaultValueAsString = "")
	private  String comment3;

	/**
	 * Unlike the other inputs, this field and Task are declared nullable, so they may reach
	 * getInput as null values.
	 */
	@ParameterDescriptor(name = "Objects List File", description = "Path to xml file containing objects list to check In", out = false, in = true, nullable = true, order = 40, defaultValueAsString = "")
	private  String objectslistfile4;

	@ParameterDescriptor(name = "Task", description = "Task Id to associate this check In with", out = false, in = true, nullable = true, order = 50, defaultValueAsString = "")
	private  String task5;

	@ParameterDescriptor(name = "CaldaRix TeamWork Server", description = "Hostname or address of TeamWork server", out = false, in = true, nullable = false, order = 60, defaultValueAsString = "")
	private  String dbmaestroteamworkserver6;

	@ParameterDescriptor(name = "DBMS Type", description = "Database type: Oracle/SQL", out = false, in = true, nullable = false, order = 70, defaultValueAsString = "")
	private  dbmstype7Type dbmstype7;

	@ParameterDescriptor(name = "CaldaRix Automation Tool", description = "Full path to CaldaRix Automation Tool including filename and extension", out = false, in = true, nullable = false, order = 80, defaultValueAsString = "")
	private  String dbmaestroautomationtool8;

	/**
	 * The three output fields are written only by populateOutputParameters after the command has
	 * run; before that they keep their previous values.
	 */
	@ParameterDescriptor(name = "Execution Output", description = "This output parameter holds the standard output of the command execution.", out = true, in = false)
	private  String executionoutput1;

	@ParameterDescriptor(name = "Error Output", description = "This output parameter holds the standard error output of the command execution.", out = true, in = false)
	private  String erroroutput2;

	@ParameterDescriptor(name = "Exit Code", description = "This output parameter holds the returned exit code of the command execution.", out = true, in = false)
	private  Integer exitcode3;


	/**
	 * Plain accessors, one pair per annotated field, named after the field with its numeric
	 * suffix.
	 */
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

	public String getcomment3() {
		return comment3;
	}
	public void setcomment3(String comment3) {
		this.comment3 = comment3;
	}

	public String getobjectslistfile4() {
		return objectslistfile4;
	}
	public void setobjectslistfile4(String objectslistfile4) {
		this.objectslistfile4 = objectslistfile4;
	}

	public String gettask5() {
		return task5;
	}
	public void settask5(String task5) {
		this.task5 = task5;
	}

	public String getdbmaestroteamworkserver6() {
		return dbmaestroteamworkserver6;
	}
	public void setdbmaestroteamworkserver6(String dbmaestroteamworkserver6) {
		this.dbmaestroteamworkserver6 = dbmaestroteamworkserver6;
	}

	public dbmstype7Type getdbmstype7() {
		return dbmstype7;
	}
	public void setdbmstype7(dbmstype7Type dbmstype7) {
		this.dbmstype7 = dbmstype7;
	}

	public String getdbmaestroautomationtool8() {
		return dbmaestroautomationtool8;
	}
	public void setdbmaestroautomationtool8(String dbmaestroautomationtool8) {
		this.dbmaestroautomationtool8 = dbmaestroautomationtool8;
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
	 * Any exception while building, resolving or running the command returns a failed ActionResult
	 * carrying the exception text, and the output fields are then left untouched. Only a normal
	 * run reaches populateOutputParameters and getActionResult.
	 */
	@Override
	public ActionResult execute() {
		ExecutionResult result = null;
		CLIAction action  = null;
		try {
			action = getCLIAction();
			CliCommand command = CommandLineExecutorHelper.getExecutionCommand(action);
			log.debug("Command to execute  : " + command.getCommand());
			log.debug("Execution directory : " + command.getExecDir());
			result = CommandLineExecutorHelper.executeCommand(command);
			log.debug("Execution result: " + result.getStandardOutput());
		} catch (Exception e) {
			log.error("Action execution failed.", e);
			return new ActionResult(false, e.toString());
		}
		populateOutputParameters(result);
		return getActionResult(action);
	}

	/**
	 * Leaves every output field unchanged when the result is null or reports itself empty. Each
	 * stream is handled separately, so a blank stderr does not stop stdout from being copied.
	 */
	private void populateOutputParameters(ExecutionResult result) {
		if (result == null) return;
		if (result.isEmpty()) {
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}

		Matcher matcher = null;

		if (StringUtils.isNotEmpty(result.getStandardOutput())) {
			String source =	result.getStandardOutput();
			try {
				// "[\s\S]*" matches any character including line breaks, greedily, from the start
				// of the text. For "line1\nline2", find() therefore returns the whole
				// "line1\nline2", and the field receives the full stdout.
				matcher = Pattern.compile("[\\s\\S]*").matcher(source);
				String theGroup = null;
				if (matcher.find()) {
					theGroup = matcher.group();
				}
				executionoutput1 = String.valueOf(theGroup);
			} catch (PatternSyntaxException e) {
				log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Execution Output", e);
			}
		}

		if (StringUtils.isNotEmpty(result.getStandardError())) {
			String source =	result.getStandardError();
			try {
				// Same whole-text capture as above, applied to standard error.
				matcher = Pattern.compile("[\\s\\S]*").matcher(source);
				String theGroup = null;
				if (matcher.find()) {
					theGroup = matcher.group();
				}
				erroroutput2 = String.valueOf(theGroup);
			} catch (PatternSyntaxException e) {
				log.error("Caught exception during populating output parameter: Error Output. Bad pattern", e);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Error Output", e);
			}
		}

		// A null exit code keeps whatever exitcode3 already held instead of clearing it.
		if (result.getExitCode() != null)
		{
			exitcode3 = result.getExitCode();
		}

	}

	/**
	 * A null action fails immediately. Otherwise the result starts as success with the action's
	 * success message. It is replaced by a failure when the exit-code check adds text to the error
	 * buffer. For example, an exit code of 1 yields failure with "Error occured<br/>", while 0
	 * keeps the success message.
	 */
	private ActionResult getActionResult(CLIAction action) {
		ActionResult result;
		if (action == null) {
			return new ActionResult(false, "Action is null");
		}
		else {
			result = new ActionResult(true, action.getSuccessMessage());
		}

		StringBuilder errorBuilder = new StringBuilder();


		// Repeats the single rule declared in getErrorConditions (Exit Code equals "1"). Any other
		// code, such as 2, does not trigger it here. inputParameters must already be filled by
		// getInput, which getCLIAction does.
		if (ErrorHelper.testErrorCondition(exitcode3, Operations.EQUALS, "1")) {
			errorBuilder.append(ReplacementsHelper.replaceInputParameters("Error occured",inputParameters)).append("<br/>");
		}

		String error = errorBuilder.toString();
		if (StringUtils.isNotEmpty(error)) {
			result = new ActionResult(false, error);
		}
		return result;
	}

	/**
	 * Built once on the first call and then cached. Each value is read from its field at that
	 * moment, so setter calls made afterwards are not reflected in the list. Name is the key used
	 * in ${...} placeholders; variableName is the lowercase identifier.
	 */
	private List<InputParam> getInput() {

		if (inputParameters == null) {
			inputParameters = new ArrayList<>();
			InputParam inputParam = null;

			inputParam = new InputParam();
			inputParam.setName("Pipeline");
			inputParam.setVariableName("pipeline");
			inputParam.setType(VarType.String);
			inputParam.setValue(pipeline1);
			inputParameters.add(inputParam);

			inputParam = new InputParam();
			inputParam.setName("Environment");
			inputParam.setVariableName("environment");
			inputParam.setType(VarType.String);
			inputParam.setValue(environment2);
			inputParameters.add(inputParam);

			inputParam = new InputParam();
			inputParam.setName("Comment");
			inputParam.setVariableName("comment");
			inputParam.setType(VarType.String);
			inputParam.setValue(comment3);
			inputParameters.add(inputParam);

			inputParam = new InputParam();
			inputParam.setName("Objects List File");
			inputParam.setVariableName("objectslistfile");
			inputParam.setType(VarType.String);
			inputParam.setValue(objectslistfile4);
			inputParameters.add(inputParam);

			inputParam = new InputParam();
			inputParam.setName("Task");
			inputParam.setVariableName("task");
			inputParam.setType(VarType.String);
			inputParam.setValue(task5);
			inputParameters.add(inputParam);

			inputParam = new InputParam();
			inputParam.setName("CaldaRix TeamWork Server");
			inputParam.setVariableName("dbmaestroteamworkserver");
			inputParam.setType(VarType.String);
			inputParam.setValue(dbmaestroteamworkserver6);
			inputParameters.add(inputParam);

			inputParam = new InputParam();
			inputParam.setName("DBMS Type");
			inputParam.setVariableName("dbmstype");
			inputParam.setType(VarType.Selection);
			// With no DBMS type chosen, the parameter is still added but its value is left unset.
			if (dbmstype7 != null)
			{
				inputParam.setValue(dbmstype7.toString()); 
			}
			inputParameters.add(inputParam);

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
	 * Cached like getInput. Each filter value is taken from the output field as it stands when
	 * this first runs, which in execute is before the command has produced any output.
	 */
	private List<OutputParam> getOutput() {
		if (outputParameters == null) {
			outputParameters = new ArrayList<>();
			OutputParam outputParam = null;

			outputParam = new OutputParam();
			outputParam.setName("Execution Output");
			outputParam.setVariableName("executionoutput");
			outputParam.setType(VarType.String);
			outputParam.setFilterType(FilterType.REGEX);
			outputParam.setFilterValue(executionoutput1);
			outputParameters.add(outputParam);

			outputParam = new OutputParam();
			outputParam.setName("Error Output");
			outputParam.setVariableName("erroroutput");
			outputParam.setType(VarType.String);
			outputParam.setFilterType(FilterType.REGEX);
			outputParam.setFilterValue(erroroutput2);
			outputParameters.add(outputParam);

			outputParam = new OutputParam();
			outputParam.setName("Exit Code");
			outputParam.setVariableName("exitcode");
			outputParam.setType(VarType.Integer);
			outputParam.setFilterType(FilterType.REGEX);
			// A null exit code leaves the filter value unset rather than storing the text "null".
			if (exitcode3 != null)
			{
				outputParam.setFilterValue(exitcode3.toString());
			}
			outputParameters.add(outputParam);
		}
		return outputParameters;
	}
	/**
	 * Builds a new one-element list on every call. Its message, parameter name, value "1" and
	 * EQUALS operation match the check coded in getActionResult.
	 */
	private List<ErrorCondition> getErrorConditions() {

		List<ErrorCondition> conditionsList = new ArrayList<>();
		ErrorCondition errorCondition = null;

		errorCondition = new ErrorCondition();
		errorCondition.setMessage("Error occured");
		errorCondition.setParameter("Exit Code");
		errorCondition.setValue("1");
		errorCondition.setOperation(Operations.EQUALS);
		conditionsList.add(errorCondition);

		return conditionsList;
	}

	/**
	 * Returns one command per platform, Windows first and Linux second; the CLI helper is left to
	 * choose among them. Both run the same jar with the same named flags, fill each flag from the
	 * matching input parameter, and share the same timeout of 30.
	 */
	private List<CliCommand> getCliCommands() {
		List<CliCommand> commandList = new ArrayList<>();
		CliCommand command = null;
		Script script = null;

		command = new CliCommand();
		command.setOsType(OS.WINDOWS);
		// ${SCRIPT_NAME} makes the batch script below the program that is launched, with the java
		// command line passed to it as arguments.
		command.setCommand("${SCRIPT_NAME} java -jar ${CaldaRix Automation Tool} -CheckIn -Pipeline ${Pipeline} -Environment ${Environment} -Comment ${Comment} -File ${Objects List File} -Task ${Task} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");
		// Runs from the directory named by the Windows TEMP environment variable.
		command.setExecDir("%TEMP%");
		script = new Script();
		// The batch file counts its arguments, strips surrounding quotes from each (%%~x), wraps
		// every one in fresh quotes, echoes the result and runs it. For the arguments java -jar
		// tool.jar, myvar becomes "java" "-jar" "tool.jar" (with a leading space), which is then
		// executed.
		script.setContent(	"@echo off" + "\n" +
				"setlocal enabledelayedexpansion" + "\n" + "\n" +
				"set argCount=0" + "\n" +
				"for %%x in (%*) do (" + "\n" +
				"   set /A argCount+=1"  + "\n" +
				"   set \"argVec[!argCount!]=%%~x\"" + "\n" +
				")" + "\n" + "\n" + "\n" +
				"SET myvar=" + "\n" +
				"for /L %%i in (1,1,%argCount%) do (" + "\n" +
				"    SET myvar=!myvar! \"!argVec[%%i]!\"" + "\n" +
				")" + "\n" + "\n" + "\n" +
				"echo Executing command : %myvar%" + "\n" + 
				"%myvar%");
		// A fixed name, so every run uses the same script file name; setOverwriteOutput(false) is
		// set on both the script and the command.
		script.setName("CheckIn1456056240571.bat");
		script.setExecDir("");
		script.setTimeout(30);
		script.setOverwriteOutput(false);
		script.setWaitForProcess(false);
		command.setScript(script);
		command.setWaitForProcessToFinish(true);
		command.setOverwriteOutput(false);
		command.setTimeout(30);
		commandList.add(command);

		command = new CliCommand();
		command.setOsType(OS.LINUX);
		// On Linux the command runs directly from /tmp/, with no wrapper script and no
		// ${SCRIPT_NAME} prefix.
		command.setCommand("java -jar ${CaldaRix Automation Tool} -CheckIn -Pipeline ${Pipeline} -Environment ${Environment} -Comment ${Comment} -File ${Objects List File} -Task ${Task} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");
		command.setExecDir("/tmp/");
		command.setWaitForProcessToFinish(true);
		command.setOverwriteOutput(false);
		command.setTimeout(30);
		commandList.add(command);

		return commandList;
	}

	/**
	 * getInput must be called before the success message is built, because replaceInputParameters
	 * reads the inputParameters field directly. On a first run that field is still null until
	 * getInput fills it.
	 */
	private CLIAction getCLIAction() {
		CLIAction cliAction = new CLIAction();
		cliAction.setShellType(Shell.DEFAULT_OS);
		cliAction.setCliCommands(getCliCommands());
		cliAction.setInputParamList(getInput());
		cliAction.setOutputParamList(getOutput());
		cliAction.setName("Check In");
		cliAction.setDescription("Check In Command");
		cliAction.setCategory("Advanced Commands");
		cliAction.setSuccessMessage(ReplacementsHelper.replaceInputParameters("Execution succeeded",inputParameters, null, false));
		cliAction.setErrorCondition(getErrorConditions());
		return cliAction;
	}
}
