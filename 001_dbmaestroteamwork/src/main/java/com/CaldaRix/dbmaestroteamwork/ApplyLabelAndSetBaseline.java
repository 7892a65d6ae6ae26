/*
 * Runs an external automation jar as a command-line action that applies a label and sets a
 * baseline, then maps the process's standard output, standard error and exit code into output
 * parameters. execute asks getCLIAction for a CLIAction, which bundles per-OS command lines, the
 * input and output parameter lists, a success message and an error condition. It hands the command
 * to CommandLineExecutorHelper, copies the results into the output fields, and lets
 * getActionResult turn exit code 1 into a failure. The input and output lists are built lazily and
 * cached in instance fields that later steps read directly, so getInput has to run before anything
 * that reads inputParameters.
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
 * Registers the class as an action under the given category. Each field annotated with
 * ParameterDescriptor becomes a parameter: in=true fields are inputs shown in ascending order, and
 * out=true fields are outputs that execute fills.
 */
@ActionDescriptor(
	    name = "Apply Label And Set Baseline",
	    description = "Apply Label Command",
	    category = "CaldaRix TeamWork.Advanced Commands"
	)
public class ApplyLabelAndSetBaseline extends Action {
	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(ApplyLabelAndSetBaseline.class);

	/**
	 * Holds a single backslash; the Java literal has to double it.
	 */
	private static final String SCAPE_CHAR = "\\";

	/**
	 * Null until getInput first runs, then reused. The list captures the input field values at
	 * that moment, so setter calls made later do not change it. getActionResult and the
	 * success-message replacement read this field directly.
	 */
	private List<InputParam> inputParameters = null;
	/**
	 * Like inputParameters, this is built once by getOutput and then reused as is.
	 */
	private List<OutputParam> outputParameters = null;

	@ParameterDescriptor(
	    name = "Pipeline",
	    description = "Pipeline name",
	    order = 10,
	    out = false,
	    in = true,
	    defaultValueAsString = "",
	    nullable = false
	)
	private String pipeline1;

	@ParameterDescriptor(
	    name = "Environment",
	    description = "Environment name",
	    order = 20,
	    out = false,
	    in = true,
	    defaultValueAsString = "",
	    nullable = false
	)
	private String environment2;

	@ParameterDescriptor(
	    name = "Label Name",
	    description = "New label name",
	    order = 30,
	    out = false,
	    in = true,
	    defaultValueAsString = "",
	    nullable = false
	)
	private String labelname3;

	@ParameterDescriptor(
	    name = "Label Description",
	    description = "New label description",
	    order = 40,
	    out = false,
	    in = true,
	    defaultValueAsString = "",
	    nullable = false
	)
	private String labeldescription4;

	@ParameterDescriptor(
	    name = "Baseline Environment",
	    description = "Environment name to set the baseline",
	    order = 50,
	    out = false,
	    in = true,
	    defaultValueAsString = "",
	    nullable = false
	)
	private String baselineenvironment5;

	@ParameterDescriptor(
	    name = "CaldaRix TeamWork Server",
	    description = "Hostname or address of TeamWork server",
	    order = 60,
	    out = false,
	    in = true,
	    defaultValueAsString = "",
	    nullable = false
	)
	private String dbmaestroteamworkserver6;

	/**
	 * The only nullable input. When it is null, the "DBMS Type" input parameter is added without a
	 * value.
	 */
	@ParameterDescriptor(
	    name = "DBMS Type",
	    description = "Database type: Oracle/SQL",
	    order = 70,
	    out = false,
	    in = true,
	    defaultValueAsString = "",
	    nullable = true
	)
	private dbmstype7Type dbmstype7;

	/**
	 * Path to the jar that both command lines launch with java -jar.
	 */
	@ParameterDescriptor(
	    name = "CaldaRix Automation Tool",
	    description = "Full path to CaldaRix Automation Tool including filename and extension",
	    order = 80,
	    out = false,
	    in = true,
	    defaultValueAsString = "",
	    nullable = false
	)
	private String dbmaestroautomationtool8;

	/**
	 * This field is filtered by regular expression: [\s\S]*
	 */
	@ParameterDescriptor(name = "Execution Output", description = "This output parameter holds the standard output of the command execution.", out = true, in = false)
	private String executionoutput1;

	/**
	 * This field is filtered by regular expression: [\s\S]*
	 */
	@ParameterDescriptor(name = "Error Output", description = "This output parameter holds the standard error output of the command execution.", out = true, in = false)
	private String erroroutput2;

	/**
	 * An Integer rather than an int so it can stay null when the executor reports no exit code. A
	 * value of 1 makes the action fail in getActionResult.
	 */
	@ParameterDescriptor(name = "Exit Code", description = "This output parameter holds the returned exit code of the command execution.", out = true, in = false)
	private Integer exitcode3;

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

	public String getlabelname3() {
		return labelname3;
	}

	public void setlabelname3(String labelname3) {
		this.labelname3 = labelname3;
	}

	public String getlabeldescription4() {
		return labeldescription4;
	}

	public void setlabeldescription4(String labeldescription4) {
		this.labeldescription4 = labeldescription4;
	}

	public String getbaselineenvironment5() {
		return baselineenvironment5;
	}

	public void setbaselineenvironment5(String baselineenvironment5) {
		this.baselineenvironment5 = baselineenvironment5;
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
	 * Builds the command, runs it and waits for it, then fills the outputs and decides success.
	 * Any exception while building or running returns a failed result carrying e.toString() and
	 * leaves the output fields untouched.
	 */
	@Override
	public ActionResult execute() {
		CLIAction cli = null;
		ExecutionResult executionResult = null;
		try {
			cli = getCLIAction();
			CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(cli);
	        log.debug("Command to execute  : " + cliCommand.getCommand());
	        log.debug("Execution directory : " + cliCommand.getExecDir());
			executionResult = CommandLineExecutorHelper.executeCommand(cliCommand);
			log.debug("Execution result: " + executionResult.getStandardOutput());
		} catch (Exception e) {
	        log.error("Action execution failed.", e);
	        return new ActionResult(false, e.toString());
		}
		// Runs only after the try block completes, so outputs are filled only when the command
		// actually executed.
		populateOutputParameters(executionResult);
		return getActionResult(cli);
	}

	/**
	 * Copies each stream only when it is non-empty, so an empty stdout or stderr leaves the
	 * matching field at its previous value (null on a fresh instance). A null or empty result
	 * skips every output, exit code included.
	 */
	private void populateOutputParameters(ExecutionResult executionResult) {
		if (executionResult == null) {
			return;
		}

		if (executionResult.isEmpty()) {
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}

		String value = null;

		// Execution Output
		if (StringUtils.isNotEmpty(executionResult.getStandardOutput())) {
			value = executionResult.getStandardOutput();
			try {
				// [\s\S]* matches any character including newlines, so find() succeeds at index 0
				// and group() returns the whole text; for example "ok\nDone" yields "ok\nDone".
				// Because the pattern can also match empty text, exp is never null here.
				Pattern pattern = Pattern.compile("[\\s\\S]*");
				Matcher matcher = pattern.matcher(value);
				String exp = null;
				if (matcher.find()) {
					exp = matcher.group();
				}
				executionoutput1 = String.valueOf(exp);
			} catch (PatternSyntaxException e) {
				log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Execution Output", e);
			}
		}

		// Error Output
		if (StringUtils.isNotEmpty(executionResult.getStandardError())) {
			value = executionResult.getStandardError();
			try {
				Pattern pattern = Pattern.compile("[\\s\\S]*");
				Matcher matcher = pattern.matcher(value);
				String exp = null;
				if (matcher.find()) {
					exp = matcher.group();
				}
				erroroutput2 = String.valueOf(exp);
			} catch (PatternSyntaxException e) {
				log.error("Caught exception during populating output parameter: Error Output. Bad pattern", e);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Error Output", e);
			}
		}

		// Exit Code
		if (executionResult.getExitCode() != null) {
			exitcode3 = executionResult.getExitCode();
		}
	}

	/**
	 * Starts from a success result carrying the prepared success message. If exitcode3 equals 1,
	 * an error message followed by "<br/>" is appended, and a non-empty buffer replaces the result
	 * with a failure. For example, exit code 0 or 2 succeeds and exit code 1 fails. A null action
	 * fails at once.
	 */
	private ActionResult getActionResult(CLIAction cliAction) {
		if (cliAction == null) {
			return new ActionResult(false, "Action is null");
		}
		ActionResult actionResult = new ActionResult(true, cliAction.getSuccessMessage());
		StringBuilder errBuilder = new StringBuilder();
		// Test error condition: [Error occured] on param [Exit Code] is equal to [1]
		if (ErrorHelper.testErrorCondition(exitcode3, Operations.EQUALS, "1")) {
		    errBuilder.append(ReplacementsHelper.replaceInputParameters("Error occured", inputParameters)).append("<br/>");
		}
		String err = errBuilder.toString();
		if (StringUtils.isNotEmpty(err)) {
		    actionResult = new ActionResult(false, err);
		}
		return actionResult;
	}

	/**
	 * Builds the eight inputs in the same order as the annotations. Each one's display name is
	 * what the ${...} placeholders in the command lines refer to. The DBMS type is typed as a
	 * selection and takes its value from the enum's toString, "Oracle" or "SQL".
	 */
	private List<InputParam> getInput()  {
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
			param.setName("Label Name");
			param.setVariableName("labelname");
			param.setType(VarType.String);
			param.setValue(labelname3);				
			inputParameters.add(param);
			param = new InputParam();
			param.setName("Label Description");
			param.setVariableName("labeldescription");
			param.setType(VarType.String);
			param.setValue(labeldescription4);				
			inputParameters.add(param);
			param = new InputParam();
			param.setName("Baseline Environment");
			param.setVariableName("baselineenvironment");
			param.setType(VarType.String);
			param.setValue(baselineenvironment5);				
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
			// Guards the toString call for the one nullable input.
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
	 * Declares the three outputs with the REGEX filter type. Their filter values come from the
	 * output fields as they stand on the first call, which in execute is before the command runs.
	 */
	private List<OutputParam> getOutput() {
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
			// Leaves the filter value unset when no exit code is held yet.
			if (exitcode3 != null) {
				param.setFilterValue(exitcode3.toString());
			}
			outputParameters.add(param);
		}
		return outputParameters;
	}

	/**
	 * Declares one condition, Exit Code equal to "1". getActionResult tests the same condition by
	 * hand, so both places need editing together for the declared and applied checks to agree.
	 */
	private List<ErrorCondition> getErrorConditions() {
		ErrorCondition errorCondition = null;
		List<ErrorCondition> errorConditions = new ArrayList<ErrorCondition>();
		errorCondition = new ErrorCondition();
		errorCondition.setMessage("Error occured");
		errorCondition.setParameter("Exit Code");
		errorCondition.setValue("1");
		errorCondition.setOperation(Operations.EQUALS);
		errorConditions.add(errorCondition);
		return errorConditions;
	}

	/**
	 * Supplies one command per OS, Windows and Linux, with the same argument line and a different
	 * working directory. Each waits for the process to finish so its exit code and output are
	 * available afterwards. The timeout is 30 in whatever unit CliCommand uses.
	 */
	private List<CliCommand> getCliCommands() {
		List<CliCommand> commands = new ArrayList<CliCommand>();
		CliCommand command = null;
		command = new CliCommand();
		command.setOsType(OS.WINDOWS);
		// Placeholders use the parameter display names, such as ${Label Name}, not the variable
		// names like labelname. Renaming a setName value in getInput therefore requires changing
		// these strings too.
		command.setCommand("java -jar ${CaldaRix Automation Tool} -ApplyLabelAndSetBaseline -Pipeline ${Pipeline} -Environment ${Environment} -LabelName ${Label Name} -LabelDescription ${Label Description} -BaselineEnvironment ${Baseline Environment} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");
		command.setExecDir("%TEMP%");
		command.setWaitForProcessToFinish(true);
		command.setOverwriteOutput(false);
		command.setTimeout(30);
		commands.add(command);
		command = new CliCommand();
		command.setOsType(OS.LINUX);
		command.setCommand("java -jar ${CaldaRix Automation Tool} -ApplyLabelAndSetBaseline -Pipeline ${Pipeline} -Environment ${Environment} -LabelName ${Label Name} -LabelDescription ${Label Description} -BaselineEnvironment ${Baseline Environment} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");
		command.setExecDir("/tmp/");
		command.setWaitForProcessToFinish(true);
		command.setOverwriteOutput(false);
		command.setTimeout(30);
		commands.add(command);
		return commands;
	}

	/**
	 * The input list is set before the success message is built because replaceInputParameters
	 * reads the inputParameters field. Calling it before getInput would pass null.
	 */
	private CLIAction getCLIAction() {
		CLIAction cliAction = new CLIAction();
		cliAction.setShellType(Shell.DEFAULT_OS);
		cliAction.setCliCommands(getCliCommands());
		cliAction.setInputParamList(getInput());
		cliAction.setOutputParamList(getOutput());
		cliAction.setName("Apply Label And Set Baseline");
		cliAction.setDescription("Apply Label Command");
		cliAction.setCategory("Advanced Commands");
		cliAction.setSuccessMessage(ReplacementsHelper.replaceInputParameters("Execution succeeded", inputParameters,
						null, false));
		cliAction.setErrorCondition(getErrorConditions());
		return cliAction;
	}

	/**
	 * toString returns the plain value, which is the text substituted for ${DBMS Type} on the
	 * command line.
	 */
	enum dbmstype7Type {
	    Oracle("Oracle"), SQL("SQL");
		private String value;

		private dbmstype7Type(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * Has the same two constants and display strings as dbmstype7Type.
	 */
	enum db8Type {
	    Oracle("Oracle"), SQL("SQL");
		private String value;

		private db8Type(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}
}
