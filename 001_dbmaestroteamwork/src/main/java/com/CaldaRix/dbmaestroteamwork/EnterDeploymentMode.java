/*
 * Runs the CaldaRix Automation Tool jar with -EnterIntegration as a platform action, passing it
 * the pipeline, environment, checked-out-object flag, server and database type held in the
 * annotated input fields. execute builds a CLIAction through getCLIAction, which assembles the
 * command lines for each OS, an input list whose names fill the ${...} placeholders, an output
 * list and one exit-code error condition. CommandLineExecutorHelper then runs the command. The
 * captured standard output, standard error and exit code are copied into the three output fields,
 * and getActionResult turns an exit code of 1 into a failure. The input and output lists are
 * cached in fields, so they hold the field values from their first build.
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

/**
 * Enter Deployment Mode Command
 */

@ActionDescriptor(name = "Enter Deployment Mode", description = "Enter Deployment Mode Command", category = "CaldaRix TeamWork.Advanced Commands")
public class EnterDeploymentMode extends Action {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(EnterDeploymentMode.class);
	
	private static final String SCAPE_CHAR = "\\";
	/**
	 * Caches built lazily by getInput and getOutput; once non-null they are returned as-is, so
	 * later setter calls on this instance do not change their contents.
	 */
	private List<InputParam> inputParameters = null;
	private List<OutputParam> outputParameters = null;
	
	
	/**
	 * The order values 10 to 60 on the input descriptors set their sequence; the descriptor names
	 * must match both the InputParam names and the ${...} placeholders in the command line.
	 */
	@ParameterDescriptor(name = "Pipeline", description = "Pipeline name", out = false, in = true, nullable = false, order = 10, defaultValueAsString = "")
	private String pipeline1;
	public String getpipeline1(){
		return pipeline1;
	}
	public void setpipeline1(String pipeline1){
		this.pipeline1 = pipeline1;
	}
	@ParameterDescriptor(name = "Environment", description = "Environment name", out = false, in = true, nullable = false, order = 20, defaultValueAsString = "")
	private String environment2;
	public String getenvironment2(){
		return environment2;
	}
	public void setenvironment2(String environment2){
		this.environment2 = environment2;
	}
	
	/**
	 * Boxed Boolean, so null is possible; getInput then leaves the parameter value unset instead
	 * of writing "null".
	 */
	@ParameterDescriptor(name = "Ignore Checked-Out Objects", description = "Indicates where user must check-in all checked-out objects before entering deployment mode", out = false, in = true, nullable = false, order = 30, defaultValueAsString = "true")
	private Boolean ignorecheckedoutobjects3;
	public Boolean getignorecheckedoutobjects3(){
		return ignorecheckedoutobjects3;
	}
	public void setignorecheckedoutobjects3(Boolean ignorecheckedoutobjects3){
		this.ignorecheckedoutobjects3 = ignorecheckedoutobjects3;
	}
	{
		// Instance initializer that gives the field the same true value as the descriptor's
		// defaultValueAsString, so an action that never calls the setter still passes true.
		ignorecheckedoutobjects3 = true;
	}
	
	@ParameterDescriptor(name = "CaldaRix TeamWork Server", description = "Hostname or address of TeamWork server", out = false, in = true, nullable = false, order = 40, defaultValueAsString = "")
	private String dbmaestroteamworkserver4;
	public String getdbmaestroteamworkserver4(){
		return dbmaestroteamworkserver4;
	}
	public void setdbmaestroteamworkserver4(String dbmaestroteamworkserver4){
		this.dbmaestroteamworkserver4 = dbmaestroteamworkserver4;
	}
	
	/**
	 * toString returns the literal given to each constant, and getInput uses it as the text
	 * substituted for ${DBMS Type}, e.g. SQL becomes "-db SQL".
	 */
	enum dbmstype5Type { Oracle("Oracle"), SQL("SQL"); 
	
	    private String value;

	    private dbmstype5Type(String s) {
	        value = s;
	    }
	
	    public String toString() {
	        return value;
	    }
	}

	@ParameterDescriptor(name = "DBMS Type", description = "Database type: Oracle/SQL", out = false, in = true, nullable = false, order = 50, defaultValueAsString = "")
	private dbmstype5Type dbmstype5;
	public dbmstype5Type getdbmstype5(){
		return dbmstype5;
	}
	public void setdbmstype5(dbmstype5Type dbmstype5){
		this.dbmstype5 = dbmstype5;
	}
	
	@ParameterDescriptor(name = "CaldaRix Automation Tool", description = "Full path to CaldaRix Automation Tool including filename and extension", out = false, in = true, nullable = false, order = 60, defaultValueAsString = "")
	private String dbmaestroautomationtool6;
	public String getdbmaestroautomationtool6(){
		return dbmaestroautomationtool6;
	}
	public void setdbmaestroautomationtool6(String dbmaestroautomationtool6){
		this.dbmaestroautomationtool6 = dbmaestroautomationtool6;
	}
	
	/**
	 * Output-only fields filled by populateOutputParameters after the command runs; exitcode3 is
	 * also what getActionResult tests.
	 */
	@ParameterDescriptor(name = "Execution Output", description = "This output parameter holds the standard output of the command execution.", out = true, in = false)
	private String executionoutput1;
	public String getexecutionoutput1(){
		return this.executionoutput1;
	}
	public void setexecutionoutput1(String executionoutput1){
		this.executionoutput1 = executionoutput1;
	}
	@ParameterDescriptor(name = "Error Output", description = "This output parameter holds the standard error output of the command execution.", out = true, in = false)
	private String erroroutput2;
	public String geterroroutput2(){
		return this.erroroutput2;
	}
	public void seterroroutput2(String erroroutput2){
		this.erroroutput2 = erroroutput2;
	}
	@ParameterDescriptor(name = "Exit Code", description = "This output parameter holds the returned exit code of the command execution.", out = true, in = false)
	private Integer exitcode3;
	public Integer getexitcode3(){
		return this.exitcode3;
	}
	public void setexitcode3(Integer exitcode3){
		this.exitcode3 = exitcode3;
	}

	
	
	/**
	 * Any exception while building or running the command returns a failed result carrying the
	 * exception text. Outputs are populated only after a run completes, and the success check runs
	 * on the same CLIAction that was executed.
	 */
	@Override
	public ActionResult execute() {
		ExecutionResult result = null;
		
		CLIAction action = null;

		try {

			// Building the action first also fills the cached input and output lists that the
			// helper uses for placeholder replacement.
			action = getCLIAction();

			CliCommand command = CommandLineExecutorHelper.getExecutionCommand(action);

			log.debug("Command to execute  : " + command.getCommand());
			log.debug("Execution directory : " + command.getExecDir());

			result = CommandLineExecutorHelper.executeCommand(command);

			log.debug("Execution result: " + result.getStandardOutput());

		} catch (Exception e) {
			// Returning here skips populateOutputParameters, so the output fields keep their
			// earlier values, null on a first run.
			log.error("Action execution failed.", e);
			return new ActionResult(false, e.toString());
		}
		// Must precede getActionResult, because that method decides success from exitcode3, which
		// is set here.
		populateOutputParameters(result);
		return getActionResult(action);
	}

	/**
	 * Following a successful execution of a command, CommandLineExecutorHelper stores
	 * its 3 standard output values in a result object.
	 * 
	 * This method filters (regexp) these values and populates the action
	 * output parameters respectively.
	 * 
	 * @param result
	 *            execution result object holding the 3 output values.
	 */

	private void populateOutputParameters(ExecutionResult result) {
		// A null result cannot reach here from execute, since an exception returns early, but the
		// guard keeps the method usable on its own.
		if (result == null) {
			return;
		}
		if (result.isEmpty()) {
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}

		Pattern pattern = null;
		
		// An empty or null stream leaves its output field untouched instead of overwriting it with
		// an empty value.
		if (StringUtils.isNotEmpty(result.getStandardOutput())) {
			String output = result.getStandardOutput();
			try {
				// The class [ \s\S] accepts every character including newlines, and * is greedy,
				// so find() matches from index 0 to the end. For "OK\nDone" the group is the whole
				// "OK\nDone", so the field receives the full text unchanged.
				pattern = Pattern
						.compile("[ \\s\\S]*");
				Matcher m = pattern.matcher(output);
				// Reset to null so that, if find() somehow failed, String.valueOf would store the
				// text "null" instead of the raw output.
				output = null;
				if (m.find()) {
					output = m.group();
				}
				this.executionoutput1 = String.valueOf(output);
			} catch (PatternSyntaxException e) {
				log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Execution Output", e);
			}
		}
		if (StringUtils.isNotEmpty(result.getStandardError())) {
			String error = result.getStandardError();
			try {
				// Same match-everything pattern as for standard output, so the whole error stream
				// is stored.
				pattern = Pattern.compile("[\\s\\S]*");
				Matcher m = pattern.matcher(error);
				error = null;
				if (m.find()) {
					error = m.group();
				}
				this.erroroutput2 = String.valueOf(error);
			} catch (PatternSyntaxException e) {
				log.error("Caught exception during populating output parameter: Error Output. Bad pattern", e);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Error Output", e);
			}
		}
		// A null exit code keeps the previous exitcode3, which getActionResult then tests.
		if (result.getExitCode() != null) {
			this.exitcode3 = result.getExitCode();
		}
	}

	/**
	 * 
	 * Action executed fine but we need to decide if this was a success
	 * execution with a success message or was this a failure execution with
	 * failure message. This method should investigate the error conditions of
	 * the command and test for them using the action outputs.
	 * 
	 * @param action
	 * @return
	 */

	private ActionResult getActionResult(CLIAction action) {
		// Null only when getCLIAction was never reached, so failing here prevents a null success
		// message.
		if (action == null) {
			return new ActionResult(false, "Action is null");
		}
		ActionResult actionSuccess = new ActionResult(true, action.getSuccessMessage());
		StringBuilder errorMessageBuilder = new StringBuilder();

		// Exit code 1 adds "Error occured" (after ${...} input replacement) followed by "<br/>".
		// This is the only condition, so the builder stays empty for any other code, e.g. 0 or 2,
		// and the action succeeds.
		if (ErrorHelper.testErrorCondition(exitcode3, Operations.EQUALS,  "1")) {
			errorMessageBuilder.append(ReplacementsHelper.replaceInputParameters("Error occured", inputParameters)).append("<br/>");
		}

		String customErrorCondition = errorMessageBuilder.toString();
		// A non-empty builder means at least one condition matched; its accumulated text becomes
		// the failure message.
		if (StringUtils.isNotEmpty(customErrorCondition)) {
			return new ActionResult(false, customErrorCondition);
		} else {
			return actionSuccess;
		}
	}

	/**
	 * A getter method for action input parameters. User input for parameters is
	 * saved inside Action object and in this method we wrap all parameters with
	 * correspond type.
	 * 
	 * @return list of InputParam represents al action parameters.
	 */
	
	private List<InputParam> getInput() {
		// Built once per instance; the Boolean and Selection entries get a value only when their
		// field is non-null, otherwise the placeholder has no value to substitute.
		if (inputParameters == null) {
			inputParameters = new ArrayList<InputParam>();
			InputParam param;
			
			param = new InputParam();
			param.setName("Pipeline");
			param.setVariableName("pipeline");
			param.setType(VarType.String);
			param.setValue(this.pipeline1);
			inputParameters.add(param);
			
			param = new InputParam();
			param.setName("Environment");
			param.setVariableName("environment");
			param.setType(VarType.String);
			param.setValue(this.environment2);
			inputParameters.add(param);
			
			param = new InputParam();
			param.setName("Ignore Checked-Out Objects");
			param.setVariableName("ignorecheckedoutobjects");
			param.setType(VarType.Boolean);
			if (this.ignorecheckedoutobjects3 != null) {
				param.setValue(this.ignorecheckedoutobjects3.toString());
			}
			inputParameters.add(param);
			
			param = new InputParam();
			param.setName("CaldaRix TeamWork Server");
			param.setVariableName("dbmaestroteamworkserver");
			param.setType(VarType.String);
			param.setValue(this.dbmaestroteamworkserver4);
			inputParameters.add(param);
			
			param = new InputParam();
			param.setName("DBMS Type");
			param.setVariableName("dbmstype");
			param.setType(VarType.Selection);
			// Selection type carries the enum's display string, "Oracle" or "SQL", as its value.
			if (dbmstype5 != null) {
				param.setValue(this.dbmstype5.toString());
			}
			inputParameters.add(param);
			
			param = new InputParam();
			param.setName("CaldaRix Automation Tool");
			param.setVariableName("dbmaestroautomationtool");
			param.setType(VarType.String);
			param.setValue(this.dbmaestroautomationtool6);
			inputParameters.add(param);
			
		}
		
		return inputParameters;
	}

	/**
	 * This is a getter method for action output parameters.
	 * 
	 * @return list of OutputParam represents al action parameters.
	 */
	private List<OutputParam> getOutput() {
		// Filter values are copied from the output fields when this list is first built, which
		// happens inside getCLIAction before the command runs, so on a first run they are null.
		if (outputParameters == null) {
			outputParameters = new ArrayList<OutputParam>();
			OutputParam param;

			param = new OutputParam();
			param.setName("Execution Output");
			param.setVariableName("executionoutput");
			param.setType(VarType.String);
			param.setFilterType(FilterType.REGEX);
			param.setFilterValue(this.executionoutput1);
			outputParameters.add(param);

			param = new OutputParam();
			param.setName("Error Output");
			param.setVariableName("erroroutput");
			param.setType(VarType.String);
			param.setFilterType(FilterType.REGEX);
			param.setFilterValue(this.erroroutput2);
			outputParameters.add(param);

			param = new OutputParam();
			param.setName("Exit Code");
			param.setVariableName("exitcode");
			param.setType(VarType.Integer);
			param.setFilterType(FilterType.REGEX);
			// An Integer exit code is converted to text only when present; otherwise the filter
			// value stays unset.
			if (this.exitcode3 != null) {
				param.setFilterValue(this.exitcode3.toString());
			}
			outputParameters.add(param);
		}
		return outputParameters;
	}

	/**
	 * This method returns the action error conditions list.
	 * 
	 * CAUTION: these are not the error conditions that can be returned in the
	 * execution results in the form of output parameters. Look at
	 * 'getActionResult' method for more details.
	 * 
	 * @return list of configured ErrorCondition.
	 */
	private List<ErrorCondition> getErrorConditions() {
		// Declares to the platform the same exit-code-equals-1 rule that getActionResult checks by
		// hand; the parameter "Exit Code" matches the name of the output parameter from getOutput.
		List<ErrorCondition> errorConditions = new ArrayList<ErrorCondition>();
		
		// Error condition
		ErrorCondition cond = new ErrorCondition();
		cond.setMessage( "Error occured");
		cond.setParameter("Exit Code");
		cond.setValue( "1");
		cond.setOperation(Operations.EQUALS);
		errorConditions.add(cond);
		return errorConditions;
	}

	/**
	 * This is the substantial method in any CLI action. Here we declare what is
	 * the program that will run, what are its default parameters and concrete
	 * descriptions about stopping and overwriting of the output.
	 * 
	 * @return
	 */
	private List<CliCommand> getCliCommands() {

		List<CliCommand> cliCommands = new ArrayList<CliCommand>();

		CliCommand command = null;
		
		// The Windows and Linux entries share the same command line and differ only in OS type and
		// working directory; each ${...} token is replaced with the value of the InputParam of
		// that name, e.g. ${Pipeline} becomes the pipeline1 value.
		command = new CliCommand();
		command.setOsType(OS.WINDOWS);
		command.setCommand("java -jar ${CaldaRix Automation Tool} -EnterIntegration -Pipeline ${Pipeline} -Environment ${Environment} -IgnoreCheckedOutObjects ${Ignore Checked-Out Objects} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");
		// %TEMP% is a Windows environment-variable form, while the Linux entry uses the literal
		// /tmp/ directory.
		command.setExecDir("%TEMP%");
		// Waiting for the process to exit is what makes its standard output, standard error and
		// exit code available to populateOutputParameters.
		command.setWaitForProcessToFinish(true);
		command.setOverwriteOutput(false);
		command.setTimeout(30);
		cliCommands.add(command);

		command = new CliCommand();
		command.setOsType(OS.LINUX);
		command.setCommand("java -jar ${CaldaRix Automation Tool} -EnterIntegration -Pipeline ${Pipeline} -Environment ${Environment} -IgnoreCheckedOutObjects ${Ignore Checked-Out Objects} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");
		command.setExecDir("/tmp/");
		command.setWaitForProcessToFinish(true);
		command.setOverwriteOutput(false);
		command.setTimeout(30);
		cliCommands.add(command);
		
		return cliCommands;
	}

	/*
	 * This is a generic method that creates and returns a template instance of
	 * CliAction. These templates for CLI action is something that does not
	 * change from one action to other.
	 * 
	 * Users can add here description, success message, error behavior and more.
	 */
	private CLIAction getCLIAction() {

		// Shell.DEFAULT_OS lets the helper choose the shell for the host OS, which in turn selects
		// the matching entry from getCliCommands.
		CLIAction cliAction = new CLIAction();

		cliAction.setShellType(Shell.DEFAULT_OS);
		cliAction.setCliCommands(getCliCommands());
		cliAction.setInputParamList(getInput());
		cliAction.setOutputParamList(getOutput());
		cliAction.setName("Enter Deployment Mode");
		cliAction.setDescription("Enter Deployment Mode Command");
		cliAction.setCategory("Advanced Commands");
		// Success text goes through placeholder replacement like the error text, so ${...} tokens
		// in it would be filled from the input list.
		cliAction.setSuccessMessage(ReplacementsHelper.replaceInputParameters("Execution succeeded", inputParameters, null, false));
		cliAction.setErrorCondition(getErrorConditions());

		return cliAction;
	}

}
