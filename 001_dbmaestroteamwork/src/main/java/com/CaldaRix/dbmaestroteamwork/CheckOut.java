/*
 * Runs an external Java command-line tool with a check-out switch as a platform action, passing it
 * the pipeline, environment, server and database type. It then exposes the tool's standard output,
 * standard error and exit code as output parameters. execute asks getCLIAction for a CLIAction
 * built from per-OS command templates, the cached input and output parameter lists and one error
 * condition, and the helper class runs it. populateOutputParameters copies the results into the
 * output fields, and getActionResult then judges success from the exit code and the input list
 * that getCLIAction filled. If building or running the command throws, a failed result with the
 * exception text is returned and the outputs stay unset.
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

@ActionDescriptor(name = "Check Out", description = "Check Out Command", category = "CaldaRix TeamWork.Advanced Commands")
public class CheckOut extends Action {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(CheckOut.class);

	private static final String SCAPE_CHAR = "\\";

	/**
	 * Built once by getInput and then reused, so each entry holds the field values from the first
	 * call; later setter calls on the same instance do not reach it.
	 */
	private List<InputParam> inputParameters = null;
	/**
	 * Built once inside getCLIAction, before the command runs, so its filter values are the output
	 * fields as they stood at that moment.
	 */
	private List<OutputParam> outputParameters = null;

	/* Input parameters */
	@ParameterDescriptor(name = "Pipeline", description = "Pipeline name", out = false, in = true, nullable = false, order = 10, defaultValueAsString = "")
	private String pipeline1;

	@ParameterDescriptor(name = "Environment", description = "Environment name", out = false, in = true, nullable = false, order = 20, defaultValueAsString = "")
	private String environment2;

	@ParameterDescriptor(name = "CaldaRix TeamWork Server", description = "Hostname or address of TeamWork server", out = false, in = true, nullable = false, order = 30, defaultValueAsString = "")
	private String dbmaestroteamworkserver3;

	/**
	 * Its toString label, "Oracle" or "SQL", is what reaches the ${DBMS Type} placeholder of the
	 * command line.
	 */
	@ParameterDescriptor(name = "DBMS Type", description = "Database type: Oracle/SQL", out = false, in = true, nullable = false, order = 40, defaultValueAsString = "")
	private dbmstype4Type dbmstype4;

	@ParameterDescriptor(name = "CaldaRix Automation Tool", description = "Full path to CaldaRix Automation Tool including filename and extension", out = false, in = true, nullable = false, order = 50, defaultValueAsString = "")
	private String dbmaestroautomationtool5;

	/* Output parameters */
	@ParameterDescriptor(name = "Execution Output", description = "This output parameter holds the standard output of the command execution.", out = true, in = false)
	private String executionoutput1;

	@ParameterDescriptor(name = "Error Output", description = "This output parameter holds the standard error output of the command execution.", out = true, in = false)
	private String erroroutput2;

	@ParameterDescriptor(name = "Exit Code", description = "This output parameter holds the returned exit code of the command execution.", out = true, in = false)
	private Integer exitcode3;

	/*Enums declaration*/
	enum db5Type {
		Oracle("Oracle"),
		SQL("SQL")
		;

		private String value;

		private db5Type(String value) {
			this.value = value;
		}

		public String toString() {
			return this.value;
		}
	}
	/**
	 * toString returns the stored label instead of the constant name, although the two are equal
	 * for both constants here.
	 */
	enum dbmstype4Type {
		Oracle("Oracle"),
		SQL("SQL")
		;

		private String value;

		private dbmstype4Type(String value) {
			this.value = value;
		}

		public String toString() {
			return this.value;
		}
	}

	/* Getters and Setters */
public String getpipeline1(){ return pipeline1; }
public void setpipeline1(String pipeline1){ this.pipeline1 = pipeline1; }
public String getenvironment2(){ return environment2; }
public void setenvironment2(String environment2){ this.environment2 = environment2; }
public String getdbmaestroteamworkserver3(){ return dbmaestroteamworkserver3; }
public void setdbmaestroteamworkserver3(String dbmaestroteamworkserver3){ this.dbmaestroteamworkserver3 = dbmaestroteamworkserver3; }
public dbmstype4Type getdbmstype4(){ return dbmstype4; }
public void setdbmstype4(dbmstype4Type dbmstype4){ this.dbmstype4 = dbmstype4; }
public String getdbmaestroautomationtool5(){ return dbmaestroautomationtool5; }
public void setdbmaestroautomationtool5(String dbmaestroautomationtool5){ this.dbmaestroautomationtool5 = dbmaestroautomationtool5; }
public String getexecutionoutput1(){ return executionoutput1; }
public void setexecutionoutput1(String executionoutput1){ this.executionoutput1 = executionoutput1; }
public String geterroroutput2(){ return erroroutput2; }
public void seterroroutput2(String erroroutput2){ this.erroroutput2 = erroroutput2; }
public Integer getexitcode3(){ return exitcode3; }
public void setexitcode3(Integer exitcode3){ this.exitcode3 = exitcode3; }
	
	/** {@inheritDoc} */
	@Override
	public ActionResult execute() {
		CLIAction cliAction = null;
		ExecutionResult execResult = null;

		try {
			// Building the action also fills inputParameters as a side effect, and getActionResult
			// reads that list later.
			cliAction = getCLIAction(); 
			CliCommand toExecute = CommandLineExecutorHelper.getExecutionCommand(cliAction); 
			log.debug("Command to execute  : " + toExecute.getCommand()); 
			log.debug("Execution directory : " + toExecute.getExecDir()); 

			// Any exception from building or running the command ends in the catch below, so the
			// output fields are not populated for that run.
			execResult = CommandLineExecutorHelper.executeCommand(toExecute);
			log.debug("Execution result: " + execResult.getStandardOutput()); 
		} catch (Exception e) {
			log.error("Action execution failed.", e);
			return new ActionResult(false, e.toString());
		}

		// Reached only when execution did not throw. Outputs are filled before getActionResult
		// because that method reads exitcode3.
		populateOutputParameters(execResult);
		return getActionResult(cliAction); 
	}

	private void populateOutputParameters(ExecutionResult execRes) {
		// A null or empty result leaves all three output fields with their earlier values.
		if (execRes == null) {
			return;
		}
		if (execRes.isEmpty()) {
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}

		Matcher outputMatcher = null;

		/* Populate "Execution Output" parameter */ 
		if (StringUtils.isNotEmpty(execRes.getStandardOutput())) {
			String output = execRes.getStandardOutput();
			try {
				// [\s\S]* matches any character including line breaks, so find() matches from
				// index 0 to the end. For example, "ok\nline2" yields the whole text unchanged.
				outputMatcher = Pattern.compile("[\\s\\S]*").matcher(output);
				String result = null;
				if (outputMatcher.find()) {
					result = outputMatcher.group();
				}
				// String.valueOf would store the text "null" only if find() failed, which this
				// pattern does not allow.
				executionoutput1 = String.valueOf(result);
			} catch (PatternSyntaxException e) { 
				log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Execution Output", e);
			}
		}
		/* Populate "Error Output" parameter */ 
		if (StringUtils.isNotEmpty(execRes.getStandardError())) {
			// Same whole-text capture as above, applied to standard error.
			String output = execRes.getStandardError();
			try {
				outputMatcher = Pattern.compile("[\\s\\S]*").matcher(output);
				String result = null;
				if (outputMatcher.find()) {
					result = outputMatcher.group();
				}
				erroroutput2 = String.valueOf(result);
			} catch (PatternSyntaxException e) { 
				log.error("Caught exception during populating output parameter: Error Output. Bad pattern", e);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Error Output", e);
			}
		}
		/* Populate "Exit Code" parameter */ 
		if (execRes.getExitCode() != null) {
			exitcode3 = execRes.getExitCode();
		}

	}

	private ActionResult getActionResult(CLIAction cliAction) {
		// Guards the case where execute reaches here without an action.
		if (cliAction == null) { 
			return new ActionResult(false, "Action is null"); 
		}
		// Starts as success, carrying the success message that getCLIAction already resolved.
		ActionResult res = new ActionResult(true, cliAction.getSuccessMessage()); 
		StringBuilder errorMessage = new StringBuilder();
		// Mirrors the single condition from getErrorConditions: an exit code equal to 1 adds the
		// message. Any other value, such as 0 or 2, adds nothing and the result stays a success.
		if (ErrorHelper.testErrorCondition(exitcode3, Operations.EQUALS, "1")) { 
			// Placeholders in the message are replaced from the cached input list, and a <br/>
			// separator is appended.
			errorMessage.append(ReplacementsHelper.replaceInputParameters("Error occured", inputParameters)).append("<br/>"); 
		}

		String err = errorMessage.toString(); 
		// Any appended text turns the result into a failure carrying that text.
		if (StringUtils.isNotEmpty(err)) {
			res = new ActionResult(false, err);
		}

		return res;
	} 

	/**
	 * Entries are added in the order of the annotation order values. The variable names are
	 * lower-case forms without the numeric suffixes.
	 */
	private List<InputParam> getInput() {
		if (inputParameters == null) {
			inputParameters = new ArrayList<InputParam>();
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
			param.setName("CaldaRix TeamWork Server");
			param.setVariableName("dbmaestroteamworkserver");
			param.setType(VarType.String);
			param.setValue(dbmaestroteamworkserver3); 
			inputParameters.add(param);

			param = new InputParam();
			param.setName("DBMS Type");
			param.setVariableName("dbmstype");
			param.setType(VarType.Selection);
			// A null selection leaves the parameter value unset instead of failing on toString.
			if ( dbmstype4 != null){
				param.setValue(dbmstype4.toString()); 
			} 
			inputParameters.add(param);

			param = new InputParam();
			param.setName("CaldaRix Automation Tool");
			param.setVariableName("dbmaestroautomationtool");
			param.setType(VarType.String);
			param.setValue(dbmaestroautomationtool5); 
			inputParameters.add(param);

		}
		return inputParameters;
	}

	private List<OutputParam> getOutput() {
		// Each output uses a REGEX filter whose filter value is the current field content, null on
		// a fresh instance.
		if (outputParameters == null) {
			outputParameters = new ArrayList<OutputParam>();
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
			// A null exit code leaves the filter value unset.
			if ( exitcode3 != null){
				param.setFilterValue(exitcode3.toString()); 
			} 
			outputParameters.add(param);

		}
		return outputParameters;
	}

	/**
	 * Built fresh on every call. It holds one condition: the "Exit Code" parameter equal to "1"
	 * marks an error.
	 */
	private List<ErrorCondition> getErrorConditions() {
		ErrorCondition errorCond = null;
		List<ErrorCondition> result = new ArrayList<ErrorCondition>();

		errorCond = new ErrorCondition();
		errorCond.setMessage("Error occured");
		errorCond.setParameter("Exit Code");
		errorCond.setValue("1");
		errorCond.setOperation(Operations.EQUALS);
		result.add(errorCond);

		return result;
	}

	/**
	 * Two templates carry the same command line and differ only in OS type and execution
	 * directory. Their placeholders use the parameter display names, such as ${Pipeline}.
	 */
	private List<CliCommand> getCliCommands() {
		List<CliCommand> cliCommands = new ArrayList<CliCommand>();
		CliCommand cliCommand = null;

		/* WINDOWS information */
		cliCommand = new CliCommand();
		cliCommand.setOsType(OS.WINDOWS);
		cliCommand.setCommand("java -jar ${CaldaRix Automation Tool} -CheckOut -Pipeline ${Pipeline} -Environment ${Environment} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}"); 
		// %TEMP% is a Windows environment-variable reference for the temporary directory.
		cliCommand.setExecDir("%TEMP%"); 
		cliCommand.setWaitForProcessToFinish(true); 
		cliCommand.setOverwriteOutput(false); 
		// Both templates wait for the process to finish, with the same timeout of 30.
		cliCommand.setTimeout(30);
		cliCommands.add(cliCommand);

		/* LINUX information */
		cliCommand = new CliCommand();
		cliCommand.setOsType(OS.LINUX);
		cliCommand.setCommand("java -jar ${CaldaRix Automation Tool} -CheckOut -Pipeline ${Pipeline} -Environment ${Environment} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}"); 
		// The Linux template runs in /tmp/ instead of the Windows temporary directory.
		cliCommand.setExecDir("/tmp/"); 
		cliCommand.setWaitForProcessToFinish(true); 
		cliCommand.setOverwriteOutput(false); 
		cliCommand.setTimeout(30);
		cliCommands.add(cliCommand);

		return cliCommands;
	} 

	private CLIAction getCLIAction() {
		CLIAction cliAction = new CLIAction();
		cliAction.setShellType(Shell.DEFAULT_OS); 
		cliAction.setCliCommands(getCliCommands());
		// This call must come before the success message below, which reads the inputParameters
		// field directly; on a first call the field would otherwise still be null.
		cliAction.setInputParamList(getInput());
		cliAction.setOutputParamList(getOutput());

		cliAction.setName("Check Out"); 
		cliAction.setDescription("Check Out Command");
		cliAction.setCategory("Advanced Commands"); 

		// The success message is resolved once here, using the input values as they are at this
		// point.
		cliAction.setSuccessMessage(ReplacementsHelper.replaceInputParameters("Execution succeeded", inputParameters, null, false));
		cliAction.setErrorCondition(getErrorConditions());

		return cliAction;
	} 
}
