/*
 * Runs a Java command-line tool with a -BuildLatest flag, passing the pipeline, environment,
 * label, action type, server and database type taken from the annotated input fields. execute gets
 * a CLIAction from getCLIAction, which gathers per-OS command templates from getCliCommands, the
 * input and output parameter lists from getInput and getOutput, and an exit-code error condition.
 * The helper turns that action into a concrete command and runs it. The captured standard output,
 * standard error and exit code are then copied into the output fields, and getActionResult reports
 * failure when the exit code is 1. The parameter lists are cached per instance, so field values
 * set after the first execute do not reach later runs.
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
		name = "Build Latest Revision",
		description = "Build Latest Revision Command",
		category = "CaldaRix TeamWork."
		)
public class BuildLatestRevision extends Action {
	
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(BuildLatestRevision.class);
	private static final String SCAPE_CHAR = "\\";
	/**
	 * Filled by getInput on first use and reused afterwards; getActionResult and the
	 * success-message replacement read this field directly, so it must be filled before they run.
	 */
	private List<InputParam> inputParameters = null;
	/**
	 * Filled by getOutput on first use and reused afterwards, so its filter values reflect the
	 * output fields as they stood when it was first built.
	 */
	private List<OutputParam> outputParameters = null;
	
	/**
	 * toString returns the stored lower-case text rather than relying on the constant name.
	 */
	enum ActionMode {
		forward ("forward"),
		refresh("refresh"),
		rollback("rollback") ;
		
		private String value;
		
		ActionMode(String value) {
			this.value = value;
		}
		
		public String toString() {
			return this.value;
		}
	};	
	
	/**
	 * Choices for the Action parameter; toString supplies the text that getInput stores and that
	 * fills the ${Action} placeholder, for example Forward.
	 */
	enum action5Type {
		Forward 	("Forward"),
		Rollback	("Rollback") 	;
		
		private String value;
		
		action5Type(String value) {
			this.value = value;
		}
		
		public String toString() {
			return this.value;
		}
	};
	
	/**
	 * Choices for the DBMS Type parameter; toString supplies the text that fills the -db argument.
	 */
	enum dbmstype7Type {
		Oracle 	("Oracle"),
		SQL	("SQL") 	;
		
		private String value;
		
		dbmstype7Type(String value) {
			this.value = value;
		}
		
		public String toString() {
			return this.value;
		}
	};

	/**
	 * Holds the same Oracle and SQL values as dbmstype7Type, as a separate type.
	 */
	enum DbType {
		Oracle 	("Oracle"),
		SQL	("SQL") 	;
		
		private String value;
		
		DbType(String value) {
			this.value = value;
		}
		
		public String toString() {
			return this.value;
		}
	};
	
	/**
	 * Order 10 lists this input first, and nullable false marks it as required; its display name
	 * matches the ${Pipeline} placeholder in both command templates.
	 */
	@ParameterDescriptor(name = "Pipeline",
			description = "Pipeline name",
			out = false,
			in = true,
			nullable = false,
			order = 10,
			defaultValueAsString = "")
	private String pipeline1;
	
	public String getpipeline1() {
		return pipeline1;
	}
	public void setpipeline1(String pipeline1) {
		this.pipeline1 = pipeline1;
	}
	
	@ParameterDescriptor(name = "Environment",
			description = "Environment name",
			out = false,
			in = true,
			nullable = false,
			order = 20,
			defaultValueAsString = "")
	private String environment2;
	
	public String getenvironment2() {
		return environment2;
	}
	public void setenvironment2(String environment2) {
		this.environment2 = environment2;
	}
	
	/**
	 * The only input marked nullable; both command templates still include -OtherEnvironment with
	 * this value.
	 */
	@ParameterDescriptor(name = "Other Environment",
			description = "Used to specify a specific Environment to be used for comparison.\nIf not specified, next environment, from the pipeline will be taken.",
			out = false,
			in = true,
			nullable = true,
			order = 30,
			defaultValueAsString = "")
	private String otherenvironment3;
	
	public String getotherenvironment3() {
		return otherenvironment3;
	}
	public void setotherenvironment3(String otherenvironment3) {
		this.otherenvironment3 = otherenvironment3;
	}
	
	@ParameterDescriptor(name = "New Label Name",
			description = "New label name to be used during the build.",
			out = false,
			in = true,
			nullable = false,
			order = 40,
			defaultValueAsString = "")
	private String newlabelname4;
	
	public String getnewlabelname4() {
		return newlabelname4;
	}
	public void setnewlabelname4(String newlabelname4) {
		this.newlabelname4 = newlabelname4;
	}
	
	/**
	 * Initialised to Forward so that an unset action still gives getInput a value, matching the
	 * Forward default string.
	 */
	@ParameterDescriptor(name = "Action",
			description = "Specify Action type, forward for the next environment in pipeline.\nrefresh to take new version from next environment to this one, and rollback to revert changes made from latest label.\nDefault action type is forward",
			out = false,
			in = true,
			nullable = false,
			order = 50,
			defaultValueAsString = "Forward")
	private action5Type action5 = action5Type.Forward;
	
	public action5Type getaction5() {
		return action5;
	}
	public void setaction5(action5Type action5) {
		this.action5 = action5;
	}
	
	@ParameterDescriptor(name = "CaldaRix TeamWork Server",
			description = "Hostname or address of TeamWork server",
			out = false,
			in = true,
			nullable = false,
			order = 60,
			defaultValueAsString = "")
	private String dbmaestroteamworkserver6;
	
	public String getdbmaestroteamworkserver6() {
		return dbmaestroteamworkserver6;
	}
	public void setdbmaestroteamworkserver6(String dbmaestroteamworkserver6) {
		this.dbmaestroteamworkserver6 = dbmaestroteamworkserver6;
	}
	
	/**
	 * Has no initializer, so it stays null until set; getInput then leaves the DBMS Type value
	 * unset instead of calling toString on null.
	 */
	@ParameterDescriptor(name = "DBMS Type",
			description = "Database type: Oracle/SQL",
			out = false,
			in = true,
			nullable = false,
			order = 70,
			defaultValueAsString = "")
	private dbmstype7Type dbmstype7;
	
	public dbmstype7Type getdbmstype7() {
		return dbmstype7;
	}
	public void setdbmstype7(dbmstype7Type dbmstype7) {
		this.dbmstype7 = dbmstype7;
	}
	
	/**
	 * Substituted directly after java -jar, so it must name the jar file itself rather than its
	 * folder.
	 */
	@ParameterDescriptor(name = "CaldaRix Automation Tool", 
			description = "Full path to CaldaRix Automation Tool including filename and extension", 
			out = false,
			in = true,
			nullable = false,
			order = 80,
			defaultValueAsString = "")
	private String dbmaestroautomationtool8;
	
	public String getdbmaestroautomationtool8() {
		return dbmaestroautomationtool8;
	}
	public void setdbmaestroautomationtool8(String dbmaestroautomationtool8) {
		this.dbmaestroautomationtool8 = dbmaestroautomationtool8;
	}
	
	
	///////
	// Output Parameters
	///////
	@ParameterDescriptor(name = "Execution Output",
			description = "This output parameter holds the standard output of the command execution.",
			out = true,
			in = false
			)
	private String executionoutput1;

	public String getexecutionoutput1() {
		return executionoutput1;
	}
	public void setexecutionoutput1(String executionoutput1) {
		this.executionoutput1 = executionoutput1;
	}
	
	/**
	 * Set from standard error only when that stream is non-empty; otherwise it keeps its previous
	 * value.
	 */
	@ParameterDescriptor(name = "Error Output",
			description = "This output parameter holds the standard error output of the command execution.",
			out = true,
			in = false
			)
	private String erroroutput2;

	public String geterroroutput2() {
		return erroroutput2;
	}
	public void seterroroutput2(String erroroutput2) {
		this.erroroutput2 = erroroutput2;
	}
	
	/**
	 * Holds the exit code that getActionResult compares with 1, and stays null if the execution
	 * returned none.
	 */
	@ParameterDescriptor(name = "Exit Code",
			description = "This output parameter holds the returned exit code of the command execution.",
			out = true,
			in = false
			)
	private Integer exitcode3;

	public Integer getexitcode3() {
		return exitcode3;
	}
	public void setexitcode3(Integer exitcode3) {
		this.exitcode3 = exitcode3;
	}

	/**
	 * Builds the action, resolves it into a command for the host, runs it, then copies the results
	 * into the output fields before judging success. An exception while building or running
	 * returns a failed result carrying ex.toString() and leaves the output fields untouched.
	 */
	@Override
	public ActionResult execute() {
		ExecutionResult executionResult = null;
		CLIAction action = null;
		
		
		try {
			action = this.getCLIAction();
			CliCommand executionCommand = CommandLineExecutorHelper.getExecutionCommand(action);
			log.debug("Command to execute  : " + executionCommand.getCommand());
			log.debug("Execution directory : " + executionCommand.getExecDir());
			executionResult = CommandLineExecutorHelper.executeCommand(executionCommand);
			log.debug("Execution result: " + executionResult.getStandardOutput());
			
			
		}catch (Exception ex) {
			log.error("Action execution failed.", ex);
			return new ActionResult(false, ex.toString());
		}
		
		populateOutputParameters(executionResult);
		
		return this.getActionResult(action);
	}
	/**
	 * A null or empty result leaves all three output fields as they were, and each field is set
	 * only when its own source is present.
	 */
	private void populateOutputParameters(ExecutionResult executionResult) {
		if (executionResult == null) {
			return;
		}
		if(executionResult.isEmpty()) {
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}
		
		Matcher matcher = null;
		String matcherVal = null;

		
		//Execution Output
		if(StringUtils.isNotEmpty(executionResult.getStandardOutput())) {
			matcherVal= null;
			String standardOutput = executionResult.getStandardOutput();
			try {
				// The pattern [\s\S]* matches any run of characters, including line breaks, so
				// find() returns the whole output; for "Done\nOK" the group is "Done\nOK". Because
				// this pattern can match empty text, find() always succeeds, and String.valueOf
				// never sees a null here.
				matcher = Pattern.compile("[\\s\\S]*").matcher(standardOutput);
				if (matcher.find()) {
					matcherVal = matcher.group();
				}
				this.executionoutput1 = String.valueOf(matcherVal);
			} catch (PatternSyntaxException pex) {
				log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", pex);
			} catch (Exception ex) {
				log.error("Caught exception during populating output parameter: Execution Output", ex);
			}
		}
	
		//Error Output
		if(StringUtils.isNotEmpty(executionResult.getStandardError())) {
			matcher = null;
			matcherVal= null;
			String standardError = executionResult.getStandardError();
			try {
				// Applies the same whole-text match to standard error.
				matcher = Pattern.compile("[\\s\\S]*").matcher(standardError);
				if (matcher.find()) {
					matcherVal = matcher.group();
				}
				this.erroroutput2 = String.valueOf(matcherVal);
			} catch (PatternSyntaxException pex) {
				log.error("Caught exception during populating output parameter: Error Output. Bad pattern", pex);
			} catch (Exception ex) {
				log.error("Caught exception during populating output parameter: Error Output", ex);
			}
		}
	
		//Exit Code
		if(executionResult.getExitCode() != null) {
			// Only a non-null exit code overwrites the field, so a missing code leaves the value
			// from a previous run in place.
			this.exitcode3 = executionResult.getExitCode();
		}
	}
	
	/**
	 * Starts from success with the action's success message and switches to failure when the exit
	 * code equals 1. The failure text goes through input-parameter replacement and ends with a
	 * <br/> separator. A null action yields failure.
	 */
	private ActionResult getActionResult(CLIAction action) {
		
		if (action == null) {
			return new ActionResult(false, "Action is null");			
		}
		ActionResult res = new ActionResult(true, action.getSuccessMessage());
		
		StringBuilder errorMessage = new StringBuilder();
		
		// Repeats the single condition from getErrorConditions: exit code 1 fails, while 0 or 2
		// leave the result successful.
		if (ErrorHelper.testErrorCondition(exitcode3, Operations.EQUALS, "1")) {
			errorMessage.append(ReplacementsHelper.replaceInputParameters("Error occured", this.inputParameters)).append("<br/>");
		}
			
		String errorConditionMessage = errorMessage.toString();
		// Any appended text turns the result into a failure; with one condition, the message holds
		// at most one entry.
		if (StringUtils.isNotEmpty(errorConditionMessage)) {
			res = new ActionResult(false, errorConditionMessage);
		}
		
		return res;
	}
	
	/**
	 * Builds the eight input descriptors once, pairing each display name with a variable name, a
	 * type and the current field value. Later calls return the cached list, so values changed
	 * after the first call are not seen.
	 */
	private List<InputParam> getInput() {
		if (this.inputParameters == null) {
			this.inputParameters = new ArrayList<InputParam>();
			InputParam param = null;
			
			// Pipeline
			param = new InputParam();
			param.setName("Pipeline");
			param.setVariableName("pipeline");
			param.setType(VarType.String);
			param.setValue(this.pipeline1);
			this.inputParameters.add(param);
			
			// Environment
			param = new InputParam();
			param.setName("Environment");
			param.setVariableName("environment");
			param.setType(VarType.String);
			param.setValue(this.environment2);
			this.inputParameters.add(param);
			
			// Other Environment
			param = new InputParam();
			param.setName("Other Environment");
			param.setVariableName("otherenvironment");
			param.setType(VarType.String);
			param.setValue(this.otherenvironment3);
			this.inputParameters.add(param);
			
			// New Label Name
			param = new InputParam();
			param.setName("New Label Name");
			param.setVariableName("newlabelname");
			param.setType(VarType.String);
			param.setValue(this.newlabelname4);
			this.inputParameters.add(param);
			
			// Action
			param = new InputParam();
			param.setName("Action");
			param.setVariableName("action");
			param.setType(VarType.Selection);
			// Selection parameters are stored as their toString text; a null enum leaves the value
			// unset.
			if (this.action5 != null) {
				param.setValue(this.action5.toString());
			}
			this.inputParameters.add(param);
			
			// CaldaRix TeamWork Server
			param = new InputParam();
			param.setName("CaldaRix TeamWork Server");
			param.setVariableName("dbmaestroteamworkserver");
			param.setType(VarType.String);
			param.setValue(this.dbmaestroteamworkserver6);
			this.inputParameters.add(param);
			
			// DBMS Type
			param = new InputParam();
			param.setName("DBMS Type");
			param.setVariableName("dbmstype");
			param.setType(VarType.Selection);
			if (this.dbmstype7 != null) {
				param.setValue(this.dbmstype7.toString());
			}
			this.inputParameters.add(param);
			
			// CaldaRix Automation Tool
			param = new InputParam();
			param.setName("CaldaRix Automation Tool");
			param.setVariableName("dbmaestroautomationtool");
			param.setType(VarType.String);
			param.setValue(this.dbmaestroautomationtool8);
			this.inputParameters.add(param);
		}
		
		return this.inputParameters;
	}
	
	/**
	 * Builds the three output descriptors once, each with a REGEX filter whose value is the
	 * matching output field at build time. execute builds them before running the command, so a
	 * fresh instance passes null filter values.
	 */
	private List<OutputParam> getOutput() {
		if (this.outputParameters == null) {
			this.outputParameters = new ArrayList<OutputParam>();
			OutputParam param = null;
			
			// Execution Output
			param = new OutputParam();
			param.setName("Execution Output");
			param.setVariableName("executionoutput");
			param.setType(VarType.String);
			param.setFilterType(FilterType.REGEX);
			param.setFilterValue(this.executionoutput1);
			this.outputParameters.add(param);
			
			// Error Output
			param = new OutputParam();
			param.setName("Error Output");
			param.setVariableName("erroroutput");
			param.setType(VarType.String);
			param.setFilterType(FilterType.REGEX);
			param.setFilterValue(this.erroroutput2);
			this.outputParameters.add(param);
			
			// Exit Code
			param = new OutputParam();
			param.setName("Exit Code");
			param.setVariableName("exitcode");
			param.setType(VarType.Integer);
			param.setFilterType(FilterType.REGEX);
			// The Integer is converted to text only when present; otherwise the filter value is
			// left unset.
			if (this.exitcode3 != null) {
				param.setFilterValue(this.exitcode3.toString());
			}
			this.outputParameters.add(param);
		}
		
		return this.outputParameters;
	}
	
	/**
	 * Returns a new list on each call, holding one condition: report Error occured when Exit Code
	 * equals 1.
	 */
	private List<ErrorCondition> getErrorConditions() {
		ErrorCondition errCond = null;
		List<ErrorCondition> errorConditions = new ArrayList<ErrorCondition>();
		
		// Exit Code equals 1
	    errCond = new ErrorCondition();
	    errCond.setMessage("Error occured");
	    errCond.setParameter("Exit Code");
	    errCond.setValue("1");
	    errCond.setOperation(Operations.EQUALS);
	    errorConditions.add(errCond);

		return errorConditions;
	}
	
	/**
	 * Produces one command for Windows and one for Linux. Both run the same -BuildLatest
	 * invocation with a timeout of 30 and wait for the process to finish, and each ${...}
	 * placeholder matches a display name set in getInput, so a rename must change both places.
	 */
	private List<CliCommand> getCliCommands() {
		List<CliCommand> cliCommands = new ArrayList<CliCommand>();
		CliCommand cliCommand = null;
		Script script = null;
		
		
		// CLI Command for WINDOWS
		cliCommand = new CliCommand();
		cliCommand.setOsType(OS.WINDOWS);
		// Only the Windows command is prefixed with ${SCRIPT_NAME}, so the batch script below
		// receives java and its arguments.
		cliCommand.setCommand("${SCRIPT_NAME} java -jar ${CaldaRix Automation Tool} -BuildLatest -Pipeline ${Pipeline} -Environment ${Environment} -OtherEnvironment ${Other Environment} -NewLabelName ${New Label Name} -Action ${Action} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");
		cliCommand.setExecDir("%TEMP%");
		
		script = new Script();
		// The batch script strips the outer quotes from each argument (%%~x), wraps each one in
		// double quotes again, echoes the joined line and runs it. For the arguments java, -jar,
		// C:\tools\tool.jar it runs "java" "-jar" "C:\tools\tool.jar", which keeps paths with
		// spaces together.
		script.setContent("@echo off\nsetlocal enabledelayedexpansion\n\nset argCount=0\nfor %%x in (%*) do (\n   set /A argCount+=1\n   set \"argVec[!argCount!]=%%~x\"\n)\n\n\nSET myvar=\nfor /L %%i in (1,1,%argCount%) do (\n    SET myvar=!myvar! \"!argVec[%%i]!\"\n)\n\n\necho Executing command : %myvar%\n%myvar%");
		script.setName("BuildLatestRevision1456056240337.bat");
		script.setExecDir("");
		script.setTimeout(30);
		script.setOverwriteOutput(false);
	    script.setWaitForProcess(false);
	    
	    cliCommand.setScript(script);
	    cliCommand.setWaitForProcessToFinish(true);
	    cliCommand.setOverwriteOutput(false);
	    cliCommand.setTimeout(30);
	    
		cliCommands.add(cliCommand);
		
		// CLI Command for LINUX
		cliCommand = new CliCommand();
		cliCommand.setOsType(OS.LINUX);
		// Linux runs java directly, with no wrapper script, from /tmp/.
		cliCommand.setCommand("java -jar ${CaldaRix Automation Tool} -BuildLatest -Pipeline ${Pipeline} -Environment ${Environment} -OtherEnvironment ${Other Environment} -NewLabelName ${New Label Name} -Action ${Action} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");
		cliCommand.setExecDir("/tmp/");
	    cliCommand.setWaitForProcessToFinish(true);
	    cliCommand.setOverwriteOutput(false);
	    cliCommand.setTimeout(30);
	    
		cliCommands.add(cliCommand);
		
		return cliCommands;
	}
	
	/**
	 * getInput must run before the success message is built, because that replacement reads
	 * this.inputParameters, which stays null until getInput fills it.
	 */
	private CLIAction getCLIAction() {
		CLIAction cliAction = new CLIAction();
		
		cliAction.setShellType(Shell.DEFAULT_OS);
		cliAction.setCliCommands(getCliCommands());
		cliAction.setInputParamList(getInput());
		cliAction.setOutputParamList(getOutput());
		cliAction.setName("Build Latest Revision");
		cliAction.setDescription("Build Latest Revision Command");
		cliAction.setCategory("");
		cliAction.setSuccessMessage(ReplacementsHelper.replaceInputParameters("Execution succeeded",
				this.inputParameters, null, false));
		// The error condition is attached to the action, and getActionResult also tests the same
		// condition itself.
		cliAction.setErrorCondition(getErrorConditions());
		
		return cliAction;
	}

	
}
