/*
 * Runs the command-line automation tool's SetBaseline command as a platform action and maps the
 * process results back onto the action's output fields. execute asks getCLIAction to assemble a
 * CLIAction from the command templates, input and output parameter lists and error conditions. It
 * hands that action to CommandLineExecutorHelper to pick and run a command, copies stdout, stderr
 * and the exit code into the output fields, then turns the exit code into a success or failure
 * ActionResult. The input and output parameter lists are built lazily and cached in fields that
 * later steps read directly, so getCLIAction must run before getActionResult.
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
 * The annotation registers the class with the platform under this name and category, and the
 * annotated fields below become its form parameters.
 */
@ActionDescriptor(name = "Set Baseline",
				  description = "Set Baseline Command",
				  category = "CaldaRix TeamWork.Advanced Commands")
public class SetBaseline extends Action {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(SetBaseline.class);

	enum DbType {
		Oracle("Oracle"),
		SQL("SQL");
		
	    private String value;
	    DbType(String s)
	    {
	        value = s;
	    }

	    @Override
	    public String toString() {
	        return value;
	    }		
	}

	/**
	 * The DBMS Type parameter uses this enum; toString returns the constant's text, so Oracle
	 * yields "Oracle", which becomes the value placed after -db.
	 */
	enum dbmstype6Type {
		Oracle("Oracle"),
		SQL("SQL");
		
	    private String value;
	    dbmstype6Type(String s)
	    {
	        value = s;
	    }

	    @Override
	    public String toString() {
	        return value;
	    }		
	}
	
	
	private static final String SCAPE_CHAR = "\\";
	/**
	 * Filled once by getInput and then reused; stays null until getCLIAction runs, and
	 * getActionResult and the success-message replacement read it directly.
	 */
	private List<InputParam> inputParameters = null;
	/**
	 * Filled once by getOutput and reused on later calls.
	 */
	private List<OutputParam> outputParameters = null;
	
	/**
	 * The order values 10 to 70 set the form order; every input except DBMS Type is declared
	 * non-nullable.
	 */
	@ParameterDescriptor(name = "Pipeline", description = "Pipeline name", out = false, in = true, nullable = false, order = 10, defaultValueAsString = "")
	private String pipeline1;
	@ParameterDescriptor(name = "Environment", description = "Environment name", out = false, in = true, nullable = false, order = 20, defaultValueAsString = "")
	private String environment2;
	@ParameterDescriptor(name = "Label Name", description = "New label name", out = false, in = true, nullable = false, order = 30, defaultValueAsString = "")
	private String labelname3;
	@ParameterDescriptor(name = "Baseline Environment", description = "Environment name to set the baseline", out = false, in = true, nullable = false, order = 40, defaultValueAsString = "")
	private String baselineenvironment4;
	@ParameterDescriptor(name = "CaldaRix TeamWork Server", description = "Hostname or address of TeamWork server", out = false, in = true, nullable = false, order = 50, defaultValueAsString = "")
	private String dbmaestroteamworkserver5;
	@ParameterDescriptor(name = "DBMS Type", description = "Database type: Oracle/SQL", out = false, in = true, nullable = true, order = 60, defaultValueAsString = "")
	private dbmstype6Type dbmstype6;
	@ParameterDescriptor(name = "CaldaRix Automation Tool", description = "Full path to CaldaRix Automation Tool including filename and extension", out = false, in = true, nullable = false, order = 70, defaultValueAsString = "")
	private String dbmaestroautomationtool7;
	/**
	 * The three out-only fields below are written by populateOutputParameters after the process
	 * ends.
	 */
	@ParameterDescriptor(name = "Execution Output", description = "This output parameter holds the standard output of the command execution.", out = true, in = false)
	private String executionoutput1;
	@ParameterDescriptor(name = "Error Output", description = "This output parameter holds the standard error output of the command execution.", out = true, in = false)
	private String erroroutput2;
	@ParameterDescriptor(name = "Exit Code", description = "This output parameter holds the returned exit code of the command execution.", out = true, in = false)
	private Integer exitcode3;

	public SetBaseline() {
	}

	public String getpipeline1() {
		return this.pipeline1;
	}

	public void setpipeline1(String pipeline1) {
		this.pipeline1 = pipeline1;
	}

	public String getenvironment2() {
		return this.environment2;
	}

	public void setenvironment2(String environment2) {
		this.environment2 = environment2;
	}

	public String getlabelname3() {
		return this.labelname3;
	}

	public void setlabelname3(String labelname3) {
		this.labelname3 = labelname3;
	}

	public String getbaselineenvironment4() {
		return this.baselineenvironment4;
	}

	public void setbaselineenvironment4(String baselineenvironment4) {
		this.baselineenvironment4 = baselineenvironment4;
	}

	public String getdbmaestroteamworkserver5() {
		return this.dbmaestroteamworkserver5;
	}

	public void setdbmaestroteamworkserver5(String dbmaestroteamworkserver5) {
		this.dbmaestroteamworkserver5 = dbmaestroteamworkserver5;
	}

	public dbmstype6Type getdbmstype6() {
		return this.dbmstype6;
	}

	public void setdbmstype6(dbmstype6Type dbmstype6) {
		this.dbmstype6 = dbmstype6;
	}

	public String getdbmaestroautomationtool7() {
		return this.dbmaestroautomationtool7;
	}

	public void setdbmaestroautomationtool7(String dbmaestroautomationtool7) {
		this.dbmaestroautomationtool7 = dbmaestroautomationtool7;
	}

	public String getexecutionoutput1() {
		return this.executionoutput1;
	}

	public void setexecutionoutput1(String executionoutput1) {
		this.executionoutput1 = executionoutput1;
	}

	public String geterroroutput2() {
		return this.erroroutput2;
	}

	public void seterroroutput2(String erroroutput2) {
		this.erroroutput2 = erroroutput2;
	}

	public Integer getexitcode3() {
		return this.exitcode3;
	}

	public void setexitcode3(Integer exitcode3) {
		this.exitcode3 = exitcode3;
	}

	@Override
	public ActionResult execute() {
		CLIAction action = null;
		ExecutionResult executionResult;

		try {
			action = getCLIAction();

			// The helper chooses a command from the action's CliCommand list, which getCliCommands
			// fills with one Windows entry and one Linux entry.
			CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(action);
			log.debug("Command to execute  : " + cliCommand.getCommand());
			log.debug("Execution directory : " + cliCommand.getExecDir());

			executionResult = CommandLineExecutorHelper.executeCommand(cliCommand);
			log.debug("Execution result: " + executionResult.getStandardOutput());
		} 
		catch (Exception ex) {
			log.error("Action execution failed.", ex);
			return new ActionResult(false, ex.toString());
		}

		// Outputs are filled before getActionResult, because its failure test reads exitcode3.
		populateOutputParameters(executionResult);
		return getActionResult(action);
	}

	/**
	 * A null or empty result leaves all three output fields untouched, so they keep whatever they
	 * held before this run.
	 */
	private void populateOutputParameters(ExecutionResult result) {
		if (result == null) {
			return;
		}

		if (result.isEmpty()) {
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}

		String matchedText = null;
		if (StringUtils.isNotEmpty(result.getStandardOutput())) {
			String input = result.getStandardOutput();
			try {
				// Every character matches either the whitespace class or the non-whitespace class,
				// so the greedy match starts at index 0 and spans the whole string; for stdout
				// "OK\nDone" the field becomes "OK\nDone".
				Pattern regex = Pattern.compile("[ \\s\\S]*"); //NON-NLS
				Matcher regexMatcher = regex.matcher(input);
		        matchedText = null;
		        if (regexMatcher.find()) {
		            matchedText = regexMatcher.group();
		        }
		        // find always succeeds with this pattern, so matchedText is never null here and
		        // String.valueOf only copies the matched text.
		        executionoutput1 = String.valueOf(matchedText);
			} catch (PatternSyntaxException p) { //NON-NLS
			    log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", p); //NON-NLS
			} catch (Exception ex) {
				log.error("Caught exception during populating output parameter: Execution Output", ex);
			}
		}

		// Standard error gets the same whole-string capture; an empty stderr leaves erroroutput2
		// as it was.
		if (StringUtils.isNotEmpty(result.getStandardError())) {
			String input = result.getStandardError();
			try {
				Pattern regex = Pattern.compile("[\\s\\S]*"); //NON-NLS
				Matcher regexMatcher = regex.matcher(input);
		        matchedText = null;
		        if (regexMatcher.find()) {
		            matchedText = regexMatcher.group();
		        }
		        erroroutput2 = String.valueOf(matchedText);
			} catch (PatternSyntaxException p) { //NON-NLS
			    log.error("Caught exception during populating output parameter: Error Output. Bad pattern", p); //NON-NLS
			} catch (Exception ex) {
				log.error("Caught exception during populating output parameter: Error Output", ex);
			}
		}

		// A null exit code leaves exitcode3 unchanged, which also keeps getActionResult from
		// failing on the exit-code test.
		if (result.getExitCode() != null) {
			exitcode3 = result.getExitCode();
		}
	}

	/**
	 * Starts from a success result that carries the replaced "Execution succeeded" message. If the
	 * exit-code test matches, it switches to a failure whose message is the error text followed by
	 * a line break.
	 */
	private ActionResult getActionResult(CLIAction action) {
		if (action == null) {
			return new ActionResult(false, "Action is null");
		}

		ActionResult ret = new ActionResult(true, action.getSuccessMessage());
		StringBuilder errors = new StringBuilder();
		// The helper compares exitcode3 against "1" with EQUALS, the same rule that
		// getErrorConditions declares, so an exit code of 1 produces a failed result.
		if (ErrorHelper.testErrorCondition(exitcode3, Operations.EQUALS, "1")) { //NON-NLS
			errors.append(ReplacementsHelper.replaceInputParameters("Error occured", inputParameters)).append("<br/>");
		}

		String actionMessage = errors.toString();
		if (StringUtils.isNotEmpty(actionMessage)) {
			ret = new ActionResult(false, actionMessage);
		}

		return ret;
	}

	/**
	 * Builds the list on the first call only; later calls return the cached list, so values set
	 * after the first call are not seen. The Name values are the keys that the placeholders in
	 * getCliCommands refer to.
	 */
	private List<InputParam> getInput() {
		if (inputParameters == null) {
			inputParameters = new ArrayList<InputParam>();
			InputParam inputParam = null;

			inputParam = new InputParam();
			inputParam.setName("Pipeline"); //NON-NLS
			inputParam.setVariableName("pipeline"); //NON-NLS
			inputParam.setType(VarType.String);
			inputParam.setValue(pipeline1);
			inputParameters.add(inputParam);

			inputParam = new InputParam();
			inputParam.setName("Environment"); //NON-NLS
			inputParam.setVariableName("environment"); //NON-NLS
			inputParam.setType(VarType.String);
			inputParam.setValue(environment2);
			inputParameters.add(inputParam);

			inputParam = new InputParam();
			inputParam.setName("Label Name"); //NON-NLS
			inputParam.setVariableName("labelname"); //NON-NLS
			inputParam.setType(VarType.String);
			inputParam.setValue(labelname3);
			inputParameters.add(inputParam);

			inputParam = new InputParam();
			inputParam.setName("Baseline Environment"); //NON-NLS
			inputParam.setVariableName("baselineenvironment"); //NON-NLS
			inputParam.setType(VarType.String);
			inputParam.setValue(baselineenvironment4);
			inputParameters.add(inputParam);

			inputParam = new InputParam();
			inputParam.setName("CaldaRix TeamWork Server"); //NON-NLS
			inputParam.setVariableName("dbmaestroteamworkserver"); //NON-NLS
			inputParam.setType(VarType.String);
			inputParam.setValue(dbmaestroteamworkserver5);
			inputParameters.add(inputParam);

			inputParam = new InputParam();
			inputParam.setName("DBMS Type"); //NON-NLS
			inputParam.setVariableName("dbmstype"); //NON-NLS
			inputParam.setType(VarType.Selection);
			// The value stays unset when no DBMS type was chosen, so no null enum is dereferenced.
			if (dbmstype6 != null)
				inputParam.setValue(dbmstype6.toString());
			inputParameters.add(inputParam);

			inputParam = new InputParam();
			inputParam.setName("CaldaRix Automation Tool"); //NON-NLS
			inputParam.setVariableName("dbmaestroautomationtool"); //NON-NLS
			inputParam.setType(VarType.String);
			inputParam.setValue(dbmaestroautomationtool7);
			inputParameters.add(inputParam);

		}

		return inputParameters;
	}

	/**
	 * Like getInput, this caches on the first call. Each filter value comes from the matching
	 * output field as it stands when the list is built, and execute builds it before the command
	 * runs.
	 */
	private List<OutputParam> getOutput() {
		if (outputParameters == null) {
			outputParameters = new ArrayList<OutputParam>();
			OutputParam outputParam = null;

			outputParam = new OutputParam();
			outputParam.setName("Execution Output"); //NON-NLS
			outputParam.setVariableName("executionoutput"); //NON-NLS
			outputParam.setType(VarType.String);
			outputParam.setFilterType(FilterType.REGEX);
			outputParam.setFilterValue(executionoutput1);
			outputParameters.add(outputParam);

			outputParam = new OutputParam();
			outputParam.setName("Error Output"); //NON-NLS
			outputParam.setVariableName("erroroutput"); //NON-NLS
			outputParam.setType(VarType.String);
			outputParam.setFilterType(FilterType.REGEX);
			outputParam.setFilterValue(erroroutput2);
			outputParameters.add(outputParam);

			outputParam = new OutputParam();
			outputParam.setName("Exit Code"); //NON-NLS
			outputParam.setVariableName("exitcode"); //NON-NLS
			outputParam.setType(VarType.Integer);
			outputParam.setFilterType(FilterType.REGEX);
			// Exit Code is an Integer field, so it is converted to a string only when present.
			if (exitcode3 != null) {
				outputParam.setFilterValue(exitcode3.toString());
			}
			outputParameters.add(outputParam);

		}

		return outputParameters;
	}

	/**
	 * Builds a new list on each call with one condition, which marks the run as an error when the
	 * Exit Code parameter equals "1".
	 */
	private List<ErrorCondition> getErrorConditions() {
		ErrorCondition errorCondition = null;
		List<ErrorCondition> errorConditions = new ArrayList<ErrorCondition>();
		errorCondition = new ErrorCondition();

		errorCondition.setMessage("Error occured");
		errorCondition.setParameter("Exit Code"); //NON-NLS
		errorCondition.setValue("1"); //NON-NLS
		errorCondition.setOperation(Operations.EQUALS); //NON-NLS
		errorConditions.add(errorCondition);

		return errorConditions;
	}

	/**
	 * Returns two commands that share one command string and differ only in OS type and execution
	 * directory; both wait for the process to finish and use the same timeout of 30.
	 */
	private List<CliCommand> getCliCommands() {
		List<CliCommand> commands = new ArrayList<CliCommand>();
		CliCommand cmd = null;
		StringBuilder commandTemp = null;

		cmd = new CliCommand();
		cmd.setOsType(OS.WINDOWS);
		commandTemp = new StringBuilder();
		// Each ${...} placeholder uses an input parameter's display name from getInput, not its
		// variable name. With a tool path of tool.jar and a pipeline of P1, the start becomes
		// "java -jar tool.jar -SetBaseline -Pipeline P1".
		commandTemp.append("java -jar ").append("${").append("CaldaRix Automation Tool").append("}").append(" -SetBaseline");
		commandTemp.append(" -Pipeline ").append("${").append("Pipeline").append("}");
		commandTemp.append(" -Environment ").append("${").append("Environment").append("}");
		commandTemp.append(" -LabelName ").append("${").append("Label Name").append("}");
		commandTemp.append(" -BaselineEnvironment ").append("${").append("Baseline Environment").append("}");
		commandTemp.append(" -twServer ").append("${").append("CaldaRix TeamWork Server").append("}");
		// The DBMS Type placeholder takes the enum's text, so an unset type leaves -db with
		// whatever the replacement yields for an unset value.
		commandTemp.append(" -db ").append("${").append("DBMS Type").append("}");
		cmd.setCommand(commandTemp.toString());
		// %TEMP% is Windows environment-variable syntax; the Linux entry below uses /tmp/ instead.
		cmd.setExecDir("%TEMP%");
		cmd.setWaitForProcessToFinish(true);
		cmd.setOverwriteOutput(false);
		cmd.setTimeout(30);

		commands.add(cmd);

		cmd = new CliCommand();
		cmd.setOsType(OS.LINUX);
		// Reuses the builder from the Windows entry, so any change to the flags applies to both
		// platforms.
		cmd.setCommand(commandTemp.toString());
		cmd.setExecDir("/tmp/");
		cmd.setWaitForProcessToFinish(true);
		cmd.setOverwriteOutput(false);
		cmd.setTimeout(30);

		commands.add(cmd);

		return commands;
	}

	/**
	 * getInput must run before the success message is built, because the success-message
	 * replacement reads the inputParameters field directly, and that field stays null until
	 * getInput fills it. The category set here omits the prefix used in the class annotation.
	 */
	private CLIAction getCLIAction() {
		CLIAction action = new CLIAction();
		action.setShellType(Shell.DEFAULT_OS);
		action.setCliCommands(getCliCommands());
		action.setInputParamList(getInput());
		action.setOutputParamList(getOutput());
		action.setName("Set Baseline"); //NON-NLS
		action.setDescription("Set Baseline Command"); //NON-NLS
		action.setCategory("Advanced Commands"); //NON-NLS
		action.setSuccessMessage(ReplacementsHelper.replaceInputParameters("Execution succeeded", inputParameters, null, false));
		action.setErrorCondition(getErrorConditions());

		return action;
	}

}
