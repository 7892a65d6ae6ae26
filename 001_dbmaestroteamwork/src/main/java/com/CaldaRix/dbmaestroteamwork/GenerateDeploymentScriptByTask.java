/*
 * Runs an external Java tool as a platform action and maps its results back into output fields.
 * The annotated fields receive the parameter values, and execute() builds a CLIAction from them
 * with getCLIAction and hands it to CommandLineExecutorHelper to run. It then copies standard
 * output, standard error and the exit code into the output fields, and getActionResult turns exit
 * code 1 into a failed result. The CLIAction holds two OS-specific command entries (a Windows
 * batch wrapper and a plain Linux command), plus the input and output lists, the success message
 * and the error condition. The input and output lists are cached in instance fields on first
 * build, and getActionResult reads the cached input list, so getCLIAction must run before it.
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
 * Action that runs the CaldaRix Automation Tool's GenerateDeploymentScriptByTask command through
 * a Windows batch wrapper.
 */
@ActionDescriptor(
        description = "Generate Deployment Script By Tasks Command",
        name = "Generate Deployment Script By Task",
        category = "CaldaRix TeamWork.Advanced Commands"
)
public class GenerateDeploymentScriptByTask extends Action {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(GenerateDeploymentScriptByTask.class);

    private static final String SCAPE_CHAR = "\\";

    /**
     * Built lazily by getInput and getOutput and then reused for every later call. They hold
     * parameter values as they were at the first build, so setters called afterwards do not change
     * them. getActionResult relies on inputParameters having been filled by getCLIAction.
     */
    private List<InputParam> inputParameters = null;
    private List<OutputParam> outputParameters = null;



/**
 * Each input field's name attribute is used three times: as the ${...} placeholder in
 * getCliCommands, as the InputParam name in getInput, and here. Renaming one means renaming all
 * three, or the placeholder no longer matches.
 */
@ParameterDescriptor(
		description         = "Pipeline name",
        name                = "Pipeline",
        in                  = true,
        out                 = false,
        order               = 10,
        defaultValueAsString = "",
        nullable = false
)
private String pipeline;
@ParameterDescriptor(
		description         = "Environment name",
        name                = "Environment",
        in                  = true,
        out                 = false,
        order               = 20,
        defaultValueAsString = "",
        nullable = false
)
private String environment;
/**
 * The only nullable input. Both command lines still pass -OtherEnvironment ${Other Environment}
 * whether or not a value was given.
 */
@ParameterDescriptor(
		description         = "Used to specify a specific Environment to be used for comparison."+"\n"
+"If not specified, next environment, from the pipeline will be taken.",
        name                = "Other Environment",
        in                  = true,
        out                 = false,
        order               = 30,
        defaultValueAsString = "",
        nullable = true
)
private String otherEnvironment;
/**
 * Handed to -Tasks as one string; the comma separated list is not split or checked here.
 */
@ParameterDescriptor(
		description         = "Comma separated tasks Ids list for the command",
        name                = "Tasks",
        in                  = true,
        out                 = false,
        order               = 40,
        defaultValueAsString = "",
        nullable = false
)
private String tasks;
/**
 * Lower-case words for the action kinds. The Action parameter is typed by action5Type below, so
 * the value getInput sends comes from that enum, not from this one.
 */
enum ActionKind{
		forward("forward"),
		refresh("refresh"),
		rollback("rollback");

		private String value;

		ActionKind(String value ) {
			this.value = value;
		}

		/**
		 * toString returns the stored text rather than the constant name.
		 */
		public String toString() {
			return value;
		}

}
enum action5Type{
		Forward("Forward"),
		Rollback("Rollback");

		private String value;

		action5Type(String value ) {
			this.value = value;
		}

		/**
		 * getInput sends this toString as the Selection value, so this text, "Forward" or
		 * "Rollback", is what appears after -Action.
		 */
		public String toString() {
			return value;
		}

}

/**
 * Starts as Forward, so getInput has a value even if the platform never sets it. A null set
 * through setaction5 leaves the Action InputParam without a value.
 */
@ParameterDescriptor(
		description         = "Specify Action type, forward for the next environment in pipeline."+"\n"
+"refresh to take new version from next environment to this one, and rollback to revert changes made from latest label."+"\n"
+"Default action type is forward",
        name                = "Action",
        in                  = true,
        out                 = false,
        order               = 50,
        defaultValueAsString = "Forward",
        nullable = false
)
private action5Type action = action5Type.Forward;
@ParameterDescriptor(
		description         = "Hostname or address of TeamWork server",
        name                = "CaldaRix TeamWork Server",
        in                  = true,
        out                 = false,
        order               = 60,
        defaultValueAsString = "",
        nullable = false
)
private String caldarixTeamWorkServer;
/**
 * Type of the DBMS Type field. Its toString, "Oracle" or "SQL", becomes the -db argument. DbType
 * below holds the same two values.
 */
enum dbmstype7Type{
		Oracle("Oracle"),
		SQL("SQL");

		private String value;

		dbmstype7Type(String value ) {
			this.value = value;
		}

		public String toString() {
			return value;
		}

}
enum DbType{
		Oracle("Oracle"),
		SQL("SQL");

		private String value;

		DbType(String value ) {
			this.value = value;
		}

		public String toString() {
			return value;
		}

}

/**
 * Has no initial value, so it stays null until set, and getInput then leaves the DBMS Type value
 * unset.
 */
@ParameterDescriptor(
		description         = "Database type: Oracle/SQL",
        name                = "DBMS Type",
        in                  = true,
        out                 = false,
        order               = 70,
        defaultValueAsString = "",
        nullable = false
)
private dbmstype7Type dbmsType;
@ParameterDescriptor(
		description         = "Full path to CaldaRix Automation Tool including filename and extension",
        name                = "CaldaRix Automation Tool",
        in                  = true,
        out                 = false,
        order               = 80,
        defaultValueAsString = "",
        nullable = false
)
private String caldarixAutomationTool;

/**
 * Written by populateOutputParameters after the command runs. Read by getOutput for the filter
 * values and, for exitCode, by getActionResult.
 */
@ParameterDescriptor(
        description     = "This output parameter holds the standard output of the command execution.",
        name            = "Execution Output",
        in              = false,
        out              = true
)
private String executionOutput;
@ParameterDescriptor(
        description     = "This output parameter holds the standard error output of the command execution.",
        name            = "Error Output",
        in              = false,
        out              = true
)
private String errorOutput;
@ParameterDescriptor(
        description     = "This output parameter holds the returned exit code of the command execution.",
        name            = "Exit Code",
        in              = false,
        out              = true
)
private Integer exitCode;
    public String getpipeline1() {
        return pipeline;
    }

    public void setpipeline1(String pipeline) {
        this.pipeline = pipeline;
    }

    public String getenvironment2() {
        return environment;
    }

    public void setenvironment2(String environment) {
        this.environment = environment;
    }

    public String getotherenvironment3() {
        return otherEnvironment;
    }

    public void setotherenvironment3(String otherEnvironment) {
        this.otherEnvironment = otherEnvironment;
    }

    public String gettasks4() {
        return tasks;
    }

    public void settasks4(String tasks) {
        this.tasks = tasks;
    }

    /**
     * Changing fields through these accessors after the first getInput or getOutput call does not
     * reach the cached parameter lists.
     */
    public action5Type getaction5() {
        return action;
    }

    public void setaction5(action5Type action) {
        this.action = action;
    }

    public String getdbmaestroteamworkserver6() {
        return caldarixTeamWorkServer;
    }

    public void setdbmaestroteamworkserver6(String caldarixTeamWorkServer) {
        this.caldarixTeamWorkServer = caldarixTeamWorkServer;
    }

    public dbmstype7Type getdbmstype7() {
        return dbmsType;
    }

    public void setdbmstype7(dbmstype7Type dbmsType) {
        this.dbmsType = dbmsType;
    }

    public String getdbmaestroautomationtool8() {
        return caldarixAutomationTool;
    }

    public void setdbmaestroautomationtool8(String caldarixAutomationTool) {
        this.caldarixAutomationTool = caldarixAutomationTool;
    }

    public String getexecutionoutput1() {
        return executionOutput;
    }

    public void setexecutionoutput1(String executionOutput) {
        this.executionOutput = executionOutput;
    }

    public String geterroroutput2() {
        return errorOutput;
    }

    public void seterroroutput2(String errorOutput) {
        this.errorOutput = errorOutput;
    }

    public Integer getexitcode3() {
        return exitCode;
    }

    public void setexitcode3(Integer exitCode) {
        this.exitCode = exitCode;
    }

    /**
     * Any exception while building or running the command returns a failed result carrying the
     * exception text and skips output population, so the output fields keep their earlier values.
     * Otherwise the outputs are filled first and exitCode is then judged in getActionResult; that
     * order must stay, because the verdict reads the freshly set exitCode.
     */
    @Override
    public ActionResult execute() {
        CLIAction action = null;
        ExecutionResult executionResult = null;
        try {
            action = getCLIAction();
            // The CLIAction, with its per-OS command list, is turned into one command plus an
            // execution directory, both logged before the run.
            CliCommand executionCommand = CommandLineExecutorHelper.getExecutionCommand(action);
            log.debug("Command to execute  : " + executionCommand.getCommand());
            log.debug("Execution directory : " + executionCommand.getExecDir());
            executionResult = CommandLineExecutorHelper.executeCommand(executionCommand);
            log.debug("Execution result: " + executionResult.getStandardOutput());
        } catch (Exception e) {
            log.error("Action execution failed.", e);
            return new ActionResult(false, e.toString());
        }
        //populate all parameters marked as out = true
        populateOutputParameters(executionResult);

        return getActionResult(action);
    }

    /**
    * Sets the output parameters values from the execution result
    *
    * @param executionResult
    */
    private void populateOutputParameters(ExecutionResult executionResult) {
        //check for null and empty
        if (executionResult == null) {
            return;
        }
        // A null result and an empty result both return early, leaving all three output fields as
        // they were from any earlier run.
        if (executionResult.isEmpty()) {
            log.debug("Execution result is empty: skip populate parameters phasis!");
            return;
        }
        //Take Execution Output to parameter
        String standardOutput = "";

    // Empty or null standard output skips the copy, so executionOutput keeps its previous value.
    if (StringUtils.isNotEmpty(executionResult.getStandardOutput())) {
            standardOutput = executionResult.getStandardOutput();

            try {
                // [\s\S]* matches any run of characters including line breaks, and find() takes
                // the greedy match from index 0, so the whole text is copied. For example,
                // "ok\r\nDone" becomes executionOutput "ok\r\nDone". Because the pattern also
                // matches the empty string, find() succeeds and matchedString is filled.
                Pattern pattern = Pattern.compile("[\\s\\S]*");
                Matcher matcher = pattern.matcher(standardOutput);
                String matchedString = null;
                    if (matcher.find()) {
                        matchedString = matcher.group();
                    }
                //assign the value found to the output parameter
                executionOutput = String.valueOf(matchedString);
            } catch (PatternSyntaxException e) {
                log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
            } catch (Exception e) {
                log.error("Caught exception during populating output parameter: Execution Output", e);
            }
        }
        //Take Error Output to parameter
        String standardError = "";

    if (StringUtils.isNotEmpty(executionResult.getStandardError())) {
            standardError = executionResult.getStandardError();

            try {
                // Same whole-text capture as for standard output, applied to standard error.
                Pattern pattern = Pattern.compile("[\\s\\S]*");
                Matcher matcher = pattern.matcher(standardError);
                String matchedString = null;
                    if (matcher.find()) {
                        matchedString = matcher.group();
                    }
                //assign the value found to the output parameter
                errorOutput = String.valueOf(matchedString);
            } catch (PatternSyntaxException e) {
                log.error("Caught exception during populating output parameter: Error Output. Bad pattern", e);
            } catch (Exception e) {
                log.error("Caught exception during populating output parameter: Error Output", e);
            }
        }
        //Write the exit code in Exit Code output parameter
        if (executionResult.getExitCode() != null) {
            exitCode = executionResult.getExitCode();
        }
    }

    /**
    *
    * ActionResult's boolean success flag is false when an error condition is met.
    *
    * @param action
    * @return ActionResult
    */
    private ActionResult getActionResult(CLIAction action) {
    // A null action yields a failed result with a fixed message instead of an exception further
    // down.
    if (action == null) {
      return new ActionResult(false, "Action is null");
    }
    ActionResult res = new ActionResult(true, action.getSuccessMessage());
    StringBuilder sb = new StringBuilder();
    //Add Error Conditions Results
    if (ErrorHelper.testErrorCondition(exitCode, Operations.EQUALS, "1")) {
      // Uses the cached this.inputParameters, which exists only because getCLIAction called
      // getInput earlier in execute.
      sb.append(ReplacementsHelper.replaceInputParameters("Error occured", this.inputParameters)).append("<br/>");
    }
    String resMessage = sb.toString();
    if (StringUtils.isNotEmpty(resMessage)) {
      res = new ActionResult(false, resMessage);
    }
    return res;
    }

/**
 * Builds the eight InputParams once, in descriptor order. Each name matches a ${...} placeholder
 * in the command lines, while variableName is a lower-case form without spaces.
 */
private List<InputParam> getInput() {
    if (this.inputParameters == null) {
        this.inputParameters = new ArrayList<>();
        InputParam param = null;


        param = new InputParam();
        param.setName("Pipeline");
        param.setVariableName("pipeline");
        param.setType(VarType.String);
        param.setValue(pipeline);
        this.inputParameters.add(param);
        param = new InputParam();
        param.setName("Environment");
        param.setVariableName("environment");
        param.setType(VarType.String);
        param.setValue(environment);
        this.inputParameters.add(param);
        param = new InputParam();
        param.setName("Other Environment");
        param.setVariableName("otherenvironment");
        param.setType(VarType.String);
        param.setValue(otherEnvironment);
        this.inputParameters.add(param);
        param = new InputParam();
        param.setName("Tasks");
        param.setVariableName("tasks");
        param.setType(VarType.String);
        param.setValue(tasks);
        this.inputParameters.add(param);
        param = new InputParam();
        param.setName("Action");
        param.setVariableName("action");
        param.setType(VarType.Selection);
        // Selection values come from toString. A null action leaves the value unset instead of
        // throwing.
        if (action != null) {
        param.setValue(action.toString());
        }
        this.inputParameters.add(param);
        param = new InputParam();
        param.setName("CaldaRix TeamWork Server");
        param.setVariableName("dbmaestroteamworkserver");
        param.setType(VarType.String);
        param.setValue(caldarixTeamWorkServer);
        this.inputParameters.add(param);
        param = new InputParam();
        param.setName("DBMS Type");
        param.setVariableName("dbmstype");
        param.setType(VarType.Selection);
        // Same null guard as for Action; the value becomes "Oracle" or "SQL".
        if (dbmsType != null) {
        param.setValue(dbmsType.toString());
        }
        this.inputParameters.add(param);
        param = new InputParam();
        param.setName("CaldaRix Automation Tool");
        param.setVariableName("dbmaestroautomationtool");
        param.setType(VarType.String);
        param.setValue(caldarixAutomationTool);
        this.inputParameters.add(param);
    }
    return this.inputParameters;
}

/**
 * Builds three OutputParams once, each with a REGEX filter whose value is the matching output
 * field at that moment. getCLIAction runs before the command, so these are values left from an
 * earlier run, or null on the first one. A null exitCode leaves its filter value unset.
 */
private List<OutputParam> getOutput() {
    if (this.outputParameters == null) {
        this.outputParameters = new ArrayList<>();
        OutputParam param = null;


            param = new OutputParam();
            param.setName("Execution Output");
            param.setVariableName("executionoutput");
            param.setType(VarType.String);
            param.setFilterType(FilterType.REGEX);
            param.setFilterValue(executionOutput);
            this.outputParameters.add(param);
            param = new OutputParam();
            param.setName("Error Output");
            param.setVariableName("erroroutput");
            param.setType(VarType.String);
            param.setFilterType(FilterType.REGEX);
            param.setFilterValue(errorOutput);
            this.outputParameters.add(param);
            param = new OutputParam();
            param.setName("Exit Code");
            param.setVariableName("exitcode");
            param.setType(VarType.Integer);
            param.setFilterType(FilterType.REGEX);
            if (exitCode != null) {
            param.setFilterValue(exitCode.toString());
            }
            this.outputParameters.add(param);
    }
    return this.outputParameters;
}

/**
 * Rebuilt on every call: a single condition, Exit Code EQUALS "1" with message "Error occured",
 * attached to the CLIAction. getActionResult tests the same condition itself, so both must change
 * together.
 */
private List<ErrorCondition> getErrorConditions() {
    ErrorCondition errorCondition = null;
    List<ErrorCondition> errorConditions = new ArrayList<>();



            errorCondition = new ErrorCondition();
            errorCondition.setMessage("Error occured");
            errorCondition.setParameter("Exit Code");
            errorCondition.setValue("1");
            errorCondition.setOperation(Operations.EQUALS);
            errorConditions.add(errorCondition);
return errorConditions;
}

    private List<CliCommand> getCliCommands() {

    // One entry per OS type: Windows, using a batch wrapper script, and Linux, using a direct
    // command.
    List<CliCommand> cliCommands = new ArrayList<>();
    CliCommand cliCommand = null;
    Script script = null;



        cliCommand = new CliCommand();
        cliCommand.setOsType(OS.WINDOWS);
        // ${SCRIPT_NAME} heads the Windows command, so the tool command line after it is passed as
        // arguments to the batch script below. The remaining placeholders are the input parameter
        // names.
        cliCommand.setCommand("${SCRIPT_NAME} java -jar ${CaldaRix Automation Tool} "
       + "-GenerateDeploymentScriptByTask "
       + "-Pipeline ${Pipeline} "
       + "-Environment ${Environment} "
       + "-OtherEnvironment ${Other Environment} "
       + "-Tasks ${Tasks} "
       + "-Action ${Action} "
       + "-twServer ${CaldaRix TeamWork Server} "
       + "-db ${DBMS Type}");
         // Uses the Windows environment variable form for the temp folder; the Linux entry uses
         // /tmp/ instead.
         cliCommand.setExecDir("%TEMP%");
script = new Script();
// The script first copies each argument into argVec[1..argCount], stripping surrounding quotes
// with %%~x. It then rebuilds myvar by re-quoting each argument, echoes the result and runs it.
// For example, arguments java -jar C:\t\tool.jar give myvar = "java" "-jar" "C:\t\tool.jar", with
// a leading space. Delayed expansion (!var!) is needed because argCount and myvar change inside
// the parenthesised loops, where %var% would only see the value from before the loop.
script.setContent("@echo off\n"
                                                + "setlocal enabledelayedexpansion\n"
                                                + "\n"
                                                + "set argCount=0\n"
                                                + "for %%x in (%*) do (\n"
                                                + "   set /A argCount+=1\n"
                                                + "   set \"argVec[!argCount!]=%%~x\"\n"
                                                + ")\n"
                                                + "\n"
                                                + "\n"
                                                + "SET myvar=\n"
                                                + "for /L %%i in (1,1,%argCount%) do (\n"
                                                + "    SET myvar=!myvar! \"!argVec[%%i]!\"\n"
                                                + ")\n"
                                                + "\n"
                                                + "\n"
                                                + "echo Executing command : %myvar%\n"
                                                + "%myvar%");
    // The script has a fixed file name, an empty execution directory, a timeout of 30, no
    // overwrite and does not wait itself. Waiting is set on the enclosing command just below.
    script.setName("GenerateDeploymentScriptByTask1456056241290.bat");
    script.setExecDir("");
    script.setTimeout(30);
    script.setOverwriteOutput(false);
    script.setWaitForProcess(false);
cliCommand.setScript(script);
        // Both entries wait for the process and use the same timeout of 30 and no overwrite of
        // output.
        cliCommand.setWaitForProcessToFinish(true);
        cliCommand.setOverwriteOutput(false);
        cliCommand.setTimeout(30);
cliCommands.add(cliCommand);
        // The Linux entry runs the same tool command line, without the Windows-only batch wrapper.
        cliCommand = new CliCommand();  cliCommand.setOsType(OS.LINUX);
     // Same flags in the same order as the Windows line, minus ${SCRIPT_NAME}. A flag added to one
     // line must be added to the other.
     cliCommand.setCommand("java -jar ${CaldaRix Automation Tool} -GenerateDeploymentScriptByTask -Pipeline ${Pipeline} -Environment ${Environment} -OtherEnvironment ${Other Environment} -Tasks ${Tasks} -Action ${Action} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");
    cliCommand.setExecDir("/tmp/");
        cliCommand.setWaitForProcessToFinish(true);
        cliCommand.setOverwriteOutput(false);
        cliCommand.setTimeout(30);
cliCommands.add(cliCommand);

return cliCommands;
    }


    /**
     * Each call builds a fresh CLIAction, but its input and output lists are the cached ones.
     * getInput must run before setSuccessMessage, which reads this.inputParameters; moving it
     * later would pass null on the first call.
     */
    private CLIAction getCLIAction() {
        CLIAction action = new CLIAction();
        action.setShellType(Shell.DEFAULT_OS);
        action.setCliCommands(getCliCommands());
        action.setInputParamList(getInput());
        action.setOutputParamList(getOutput());
        action.setName("Generate Deployment Script By Task");
        action.setDescription("Generate Deployment Script By Tasks Command");
        // The short category form, unlike the dotted path given in @ActionDescriptor.
        action.setCategory("Advanced Commands");
        action.setSuccessMessage(ReplacementsHelper.replaceInputParameters("Execution succeeded", this.inputParameters, null, false));
        action.setErrorCondition(getErrorConditions());

        return action;
    }

}
