/*
 * Runs an external Java automation tool in its -BuildByTasks mode, with the action's input
 * parameters filled into a command line, and reports the outcome back as action outputs. execute
 * asks getCLIAction to assemble a CLIAction from the per-OS commands, the input and output
 * parameter lists and the error conditions. CommandLineExecutorHelper then turns that into one
 * concrete command and runs it. populateOutputParameters copies stdout, stderr and the exit code
 * into the output fields, and getActionResult decides success from the exit code. The input and
 * output lists are built lazily into fields once per instance, and getActionResult reads the input
 * list that getCLIAction caused to be built.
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

@ActionDescriptor(name = "Build By Tasks", description = "Build By Tasks Command", category = "CaldaRix TeamWork.")
public class BuildByTasks extends Action {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(BuildByTasks.class);
	private static final String SCAPE_CHAR = "\\";

	private List<InputParam> inputParameters = null;
	private List<OutputParam> outputParameters = null;
	
    /**
     * Its toString returns the lowercase label given at construction.
     */
    enum action6Type {
		forward("forward"),
		refresh("refresh"),
		rollback("rollback");
    	
		private String value;
		private action6Type(String name){
			this.value = name;
		}
		public String toString(){
	        return this.value;
	    }
	}
	
	/**
	 * Labels returned by toString are what getInput passes as the Action selection value, and so
	 * what replaces ${Action} in the command line.
	 */
	enum action5Type {
		Forward("Forward"),
		Rollback("Rollback");

		private String value;
		private action5Type(String name){
			this.value=name;
		}
		public String toString(){	       
	        return this.value;
	    }
	}
	
	/**
	 * Its toString gives the label used for the DBMS Type selection value, which replaces ${DBMS
	 * Type} in the command.
	 */
	enum dbmstype7Type {
		Oracle("Oracle"),
		SQL("SQL");

		private String value;
		private dbmstype7Type(String name){
			this.value=name;
		}
		public String toString(){	       
	        return this.value;
	    }
	}
	
	enum db8Type {
		Oracle("Oracle"),
		SQL("SQL");

		private String value;
		private db8Type(String name){
			this.value=name;
		}
		public String toString(){	       
	        return this.value;
	    }
	}
	
	/**
	 * The parameter names given here match the ${...} placeholders in the command strings of
	 * getCliCommands and the names set in getInput.
	 */
	@ParameterDescriptor(name = "Pipeline", description = "Pipeline name", out = false, in = true, nullable = false, order = 10, defaultValueAsString = "")
	private String pipeline1;

	public String getpipeline1() {
		return pipeline1;
	}
	
	public void setpipeline1(String value) {
		pipeline1 = value;
	}
	
	@ParameterDescriptor(name = "Environment", description = "Environment name", out = false, in = true, nullable = false, order = 20, defaultValueAsString = "")
	private String environment2;

	public String getenvironment2() {
		return environment2;
	}
	
	public void setenvironment2(String value) {
		environment2 = value;
	}
	
	@ParameterDescriptor(name = "Other Environment", description = "Used to specify a specific Environment to be used for comparison.\nIf not specified, next environment, from the pipeline will be taken.", out = false, in = true, nullable = true, order = 30, defaultValueAsString = "")
	private String otherenvironment3;

	public String getotherenvironment3() {
		return otherenvironment3;
	}
	
	public void setotherenvironment3(String value) {
		otherenvironment3 = value;
	}
	
	@ParameterDescriptor(name = "Tasks", description = "Comma separated tasks Ids list for the command", out = false, in = true, nullable = false, order = 40, defaultValueAsString = "")
	private String tasks4;

	public String gettasks4() {
		return tasks4;
	}
	
	public void settasks4(String value) {
		tasks4 = value;
	}
	
	/**
	 * The field default and defaultValueAsString both give Forward, so the Action value is set
	 * even when the caller never calls the setter.
	 */
	@ParameterDescriptor(name = "Action", description = "Specify Action type, forward for the next environment in pipeline.\nrefresh to take new version from next environment to this one, and rollback to revert changes made from latest label.\nDefault action type is forward", out = false, in = true, nullable = false, order = 50, defaultValueAsString = "Forward")
	private action5Type action5 = action5Type.Forward;

	public action5Type getaction5() {
		return action5;
	}
	
	public void setaction5(action5Type value) {
		action5 = value;
	}
	
	@ParameterDescriptor(name = "CaldaRix TeamWork Server", description = "Hostname or address of TeamWork server", out = false, in = true, nullable = false, order = 60, defaultValueAsString = "")
	private String dbmaestroteamworkserver6;

	public String getdbmaestroteamworkserver6() {
		return dbmaestroteamworkserver6;
	}
	
	public void setdbmaestroteamworkserver6(String value) {
		dbmaestroteamworkserver6 = value;
	}
	
	@ParameterDescriptor(name = "DBMS Type", description = "Database type: Oracle/SQL", out = false, in = true, nullable = false, order = 70, defaultValueAsString = "")
	private dbmstype7Type dbmstype7;

	public dbmstype7Type getdbmstype7() {
		return dbmstype7;
	}
	
	public void setdbmstype7(dbmstype7Type value) {
		dbmstype7 = value;
	}
	
	@ParameterDescriptor(name = "CaldaRix Automation Tool", description = "Full path to CaldaRix Automation Tool including filename and extension", out = false, in = true, nullable = false, order = 80, defaultValueAsString = "")
	private String dbmaestroautomationtool8;

	public String getdbmaestroautomationtool8() {
		return dbmaestroautomationtool8;
	}
	
	public void setdbmaestroautomationtool8(String value) {
		dbmaestroautomationtool8 = value;
	}
	
	/**
	 * The three out parameters below stay null on a new instance until populateOutputParameters
	 * finds matching data in the execution result.
	 */
	@ParameterDescriptor(name = "Execution Output", description = "This output parameter holds the standard output of the command execution.", out = true, in = false)
	private String executionoutput1;

	public String getexecutionoutput1() {
		return executionoutput1;
	}

	public void setexecutionoutput1(String value) {
		executionoutput1 = value;
	}

	@ParameterDescriptor(name = "Error Output", description = "This output parameter holds the standard error output of the command execution.", out = true, in = false)
	private String erroroutput2;

	public String geterroroutput2() {
		return erroroutput2;
	}

	public void seterroroutput2(String value) {
		erroroutput2 = value;
	}

	@ParameterDescriptor(name = "Exit Code", description = "This output parameter holds the returned exit code of the command execution.", out = true, in = false)
	private Integer exitcode3;

	public Integer getexitcode3() {
		return exitcode3;
	}

	public void setexitcode3(Integer value) {
		exitcode3 = value;
	}

	/**
	 * If building or running the command throws, the method returns a failed result carrying the
	 * exception text and leaves the output fields untouched. Otherwise outputs are filled first,
	 * because getActionResult tests exitcode3 afterwards.
	 */
	@Override
	public ActionResult execute() {
		CLIAction cliAction;
		ExecutionResult executionResult;
		try {
			cliAction = getCLIAction();
			// The helper receives commands for both Windows and Linux and yields a single
			// CliCommand, whose command and directory are logged before it runs.
			CliCommand executionCommand = CommandLineExecutorHelper.getExecutionCommand(cliAction);
			log.debug("Command to execute  : " + executionCommand.getCommand());
			log.debug("Execution directory : " + executionCommand.getExecDir());
			executionResult = CommandLineExecutorHelper.executeCommand(executionCommand);
			log.debug("Execution result: " + executionResult.getStandardOutput());
		} catch (Exception e) {
			log.error("Action execution failed.", e);
			return new ActionResult(false, e.toString());
		}
		populateOutputParameters(executionResult);
		return getActionResult(cliAction);
	}

	/**
	 * Each output field is overwritten only when the result supplies a value for it. A null or
	 * empty result, or an empty stream, leaves the previous field value in place.
	 */
	private void populateOutputParameters(ExecutionResult commandExecutionResult) {
		if (commandExecutionResult == null) {
			return;
		}

		if (commandExecutionResult.isEmpty()) {
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}

		Matcher m;
		if (StringUtils.isNotEmpty(commandExecutionResult.getStandardOutput())) {
			String in = commandExecutionResult.getStandardOutput();

			try {
				// The class [\s\S] matches any character including line breaks, and the greedy *
				// makes the first find cover the whole text from the start. For example, "Build
				// ok\nDone" is stored unchanged.
				m = Pattern.compile("[\\s\\S]*").matcher(in);
				String exactMatched = null;
				if (m.find()) {
					exactMatched = m.group();
				}
				this.executionoutput1 = String.valueOf(exactMatched);
			} catch (PatternSyntaxException ex) {
				log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", ex);
			} catch (Exception ex) {
				log.error("Caught exception during populating output parameter: Execution Output", ex);
			}
		}
		
		if (StringUtils.isNotEmpty(commandExecutionResult.getStandardError())) {
			String in = commandExecutionResult.getStandardError();

			try {
				// This uses the same whole-text match as for stdout, so stderr is copied as is
				// into the Error Output field.
				m = Pattern.compile("[\\s\\S]*").matcher(in);
				String exactMatched = null;
				if (m.find()) {
					exactMatched = m.group();
				}
				this.erroroutput2 = String.valueOf(exactMatched);
			} catch (PatternSyntaxException ex) {
				log.error("Caught exception during populating output parameter: Error Output. Bad pattern", ex);
			} catch (Exception ex) {
				log.error("Caught exception during populating output parameter: Error Output", ex);
			}
		}
		
		
		// A null exit code keeps the earlier exitcode3, and the error test in getActionResult then
		// sees that value.
		if (commandExecutionResult.getExitCode() != null) {
			this.exitcode3 = commandExecutionResult.getExitCode();
		}
	}

	/**
	 * The result starts as success with the action's success message. The only condition tested is
	 * Exit Code EQUALS "1", mirroring getErrorConditions. When it holds, "Error occured" is passed
	 * through input-parameter replacement, followed by "<br/>", and the result is replaced by a
	 * failure carrying that text. Any message at all turns the result into a failure.
	 */
	private ActionResult getActionResult(CLIAction cliAction) {
		if (cliAction == null) {
			return new ActionResult(false, "Action is null");
		}

		ActionResult result = new ActionResult(true, cliAction.getSuccessMessage());

		StringBuilder errorMessages = new StringBuilder();
		if (ErrorHelper.testErrorCondition(this.exitcode3, Operations.EQUALS, "1")) {
			// inputParameters is non-null here only because getCLIAction called getInput before
			// execution.
			errorMessages.append(ReplacementsHelper.replaceInputParameters("Error occured", inputParameters)).append("<br/>");
		}

		String errorMessagesStr = errorMessages.toString();
		if (StringUtils.isNotEmpty(errorMessagesStr)) {
			result = new ActionResult(false, errorMessagesStr);
		}
		return result;

	}

	/**
	 * The list is built on the first call and returned as is afterwards, so setter calls made
	 * after that first call do not change the values it holds. Each entry pairs the display name
	 * used in ${...} placeholders with a variable name and the current field value.
	 */
	private List<InputParam> getInput() {
		if (inputParameters == null) {
		inputParameters = new ArrayList<InputParam>();

		InputParam pipelineParam = new InputParam();
		pipelineParam.setName("Pipeline");
		pipelineParam.setVariableName("pipeline");
		pipelineParam.setType(VarType.String);
		pipelineParam.setValue(pipeline1);
		inputParameters.add(pipelineParam);
		
		InputParam environmentParam = new InputParam();
		environmentParam.setName("Environment");
		environmentParam.setVariableName("environment");
		environmentParam.setType(VarType.String);
		environmentParam.setValue(environment2);
		inputParameters.add(environmentParam);
		
		InputParam otherEnvironmentParam = new InputParam();
		otherEnvironmentParam.setName("Other Environment");
		otherEnvironmentParam.setVariableName("otherenvironment");
		otherEnvironmentParam.setType(VarType.String);
		otherEnvironmentParam.setValue(otherenvironment3);
		inputParameters.add(otherEnvironmentParam);
		
		InputParam tasksParam = new InputParam();
		tasksParam.setName("Tasks");
		tasksParam.setVariableName("tasks");
		tasksParam.setType(VarType.String);
		tasksParam.setValue(tasks4);
		inputParameters.add(tasksParam);
		
		InputParam actionParam = new InputParam();
		actionParam.setName("Action");
		actionParam.setVariableName("action");
		actionParam.setType(VarType.Selection);
		// For Selection parameters with a null enum, no value is set and the parameter is still
		// added, keeping all eight entries present.
		if(action5 != null) {
		actionParam.setValue(action5.toString());
		}
		inputParameters.add(actionParam);
		
		InputParam teamWorkServerParam = new InputParam();
		teamWorkServerParam.setName("CaldaRix TeamWork Server");
		teamWorkServerParam.setVariableName("dbmaestroteamworkserver");
		teamWorkServerParam.setType(VarType.String);
		teamWorkServerParam.setValue(dbmaestroteamworkserver6);
		inputParameters.add(teamWorkServerParam);
		
		InputParam dbmsTypeParam = new InputParam();
		dbmsTypeParam.setName("DBMS Type");
		dbmsTypeParam.setVariableName("dbmstype");
		dbmsTypeParam.setType(VarType.Selection);
		if(dbmstype7 != null) {
		dbmsTypeParam.setValue(dbmstype7.toString());
		}
		inputParameters.add(dbmsTypeParam);
		
		InputParam automationToolParam = new InputParam();
		automationToolParam.setName("CaldaRix Automation Tool");
		automationToolParam.setVariableName("dbmaestroautomationtool");
		automationToolParam.setType(VarType.String);
		automationToolParam.setValue(dbmaestroautomationtool8);
		inputParameters.add(automationToolParam);
	
		}
		return inputParameters;
	}

	/**
	 * The filter values are read from the output fields at the moment of the first call, which in
	 * execute is before the command runs. The list is then cached, so later changes to the fields
	 * do not reach it. All three outputs are declared with the REGEX filter type.
	 */
	private List<OutputParam> getOutput() {
		if (outputParameters == null) {
			outputParameters = new ArrayList<OutputParam>();
			OutputParam parameter = null;
			
			parameter = new OutputParam();
			parameter.setName("Execution Output");
			parameter.setVariableName("executionoutput");
			parameter.setType(VarType.String);
			parameter.setFilterType(FilterType.REGEX);
			parameter.setFilterValue(this.executionoutput1);
			outputParameters.add(parameter);
			
			parameter = new OutputParam();
			parameter.setName("Error Output");
			parameter.setVariableName("erroroutput");
			parameter.setType(VarType.String);
			parameter.setFilterType(FilterType.REGEX);
			parameter.setFilterValue(this.erroroutput2);
			outputParameters.add(parameter);
			
			parameter = new OutputParam();
			parameter.setName("Exit Code");
			parameter.setVariableName("exitcode");
			parameter.setType(VarType.Integer);
			parameter.setFilterType(FilterType.REGEX);
			// A null exit code leaves the filter value unset instead of calling toString on null.
			if (this.exitcode3 != null) {
				parameter.setFilterValue(this.exitcode3.toString());
			}
			outputParameters.add(parameter);
		}
		return outputParameters;
	}

	/**
	 * The list holds one condition, Exit Code EQUALS "1" with the message "Error occured". It is
	 * rebuilt on every call and handed to the CLIAction.
	 */
	private List<ErrorCondition> getErrorConditions() {
		List<ErrorCondition> errorConditions = new ArrayList<ErrorCondition>();

		ErrorCondition errorCondition = null;

		errorCondition = new ErrorCondition();
		errorCondition.setMessage("Error occured");
		errorCondition.setParameter("Exit Code");
		errorCondition.setValue("1");
		errorCondition.setOperation(Operations.EQUALS);
		errorConditions.add(errorCondition);
		return errorConditions;
	}

	/**
	 * Two commands are built, one for Windows and one for Linux. Both use the same tool arguments
	 * and a 30-second timeout, and both wait for the process to finish. Placeholders are left as
	 * ${...} text for the executor helper to fill from the input parameters.
	 */
	private List<CliCommand> getCliCommands() {
		List<CliCommand> cliCommands = new ArrayList<CliCommand>();
		CliCommand cliCmd = null;
		Script cliScript = null;

		cliCmd = new CliCommand();
		cliCmd.setOsType(OS.WINDOWS);
		// The Windows command is prefixed with ${SCRIPT_NAME}, so the attached batch script runs
		// and receives the java invocation as its arguments.
		cliCmd.setCommand("${SCRIPT_NAME} java -jar ${CaldaRix Automation Tool} -BuildByTasks -Pipeline ${Pipeline} -Environment ${Environment} -OtherEnvironment ${Other Environment} -Tasks ${Tasks} -Action ${Action} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");
		// %TEMP% is a Windows environment variable expanded by the shell, so the command runs in
		// the user's temp directory.
		cliCmd.setExecDir("%TEMP%");

		cliScript = new Script();
		// The script counts its arguments and stores each with its surrounding quotes stripped
		// (%%~x). It rebuilds one line with every argument re-quoted, then echoes and runs it. For
		// example, the arguments java -jar C:\t.jar become "java" "-jar" "C:\t.jar".
		cliScript.setContent("@echo off\nsetlocal enabledelayedexpansion\n\nset argCount=0\nfor %%x in (%*) do (\n   set /A argCount+=1\n   set \"argVec[!argCount!]=%%~x\"\n)\n\n\nSET myvar=\nfor /L %%i in (1,1,%argCount%) do (\n    SET myvar=!myvar! \"!argVec[%%i]!\"\n)\n\n\necho Executing command : %myvar%\n%myvar%");
		cliScript.setName("BuildByTasks1456056240259.bat");
		cliScript.setExecDir("");
		cliScript.setTimeout(30);
		cliScript.setOverwriteOutput(false);
		cliScript.setWaitForProcess(false);
		cliCmd.setScript(cliScript);
		cliCmd.setWaitForProcessToFinish(true);
		cliCmd.setOverwriteOutput(false);
		cliCmd.setTimeout(30);
		cliCommands.add(cliCmd);

		cliCmd = new CliCommand();
		// The Linux command has no wrapper script and runs java directly from /tmp/.
		cliCmd.setOsType(OS.LINUX);
		cliCmd.setCommand("java -jar ${CaldaRix Automation Tool} -BuildByTasks -Pipeline ${Pipeline} -Environment ${Environment} -OtherEnvironment ${Other Environment} -Tasks ${Tasks} -Action ${Action} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");
		cliCmd.setExecDir("/tmp/");
		cliCmd.setWaitForProcessToFinish(true);
		cliCmd.setOverwriteOutput(false);
		cliCmd.setTimeout(30);
		cliCommands.add(cliCmd);

		return cliCommands;
	}

	/**
	 * getInput must run before the success message is built, because replaceInputParameters
	 * receives the inputParameters field directly, and that field is null until getInput fills it.
	 * Reordering these setters would pass null there.
	 */
	private CLIAction getCLIAction() {
		CLIAction cliAction = new CLIAction();
		cliAction.setShellType(Shell.DEFAULT_OS);
		cliAction.setCliCommands(getCliCommands());
		cliAction.setInputParamList(getInput());
		cliAction.setOutputParamList(getOutput());
		cliAction.setName("Build By Tasks");
		cliAction.setDescription("Build By Tasks Command");
		cliAction.setCategory("");
		cliAction.setSuccessMessage(ReplacementsHelper.replaceInputParameters("Execution succeeded", inputParameters, null, false));
		cliAction.setErrorCondition(getErrorConditions());
		return cliAction;
	}
}
