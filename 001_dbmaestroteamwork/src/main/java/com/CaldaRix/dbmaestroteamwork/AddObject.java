/*
 * Runs an external Java tool with an add-objects command and reports the outcome as an action
 * result. The command's arguments are the pipeline, environment, comment, objects file, task,
 * server and database type. execute builds a CLIAction from getCliCommands, getInput, getOutput
 * and getErrorConditions, and passes it to CommandLineExecutorHelper to produce and run a concrete
 * command. It then copies stdout, stderr and the exit code into the output fields, and
 * getActionResult turns an exit code of 1 into a failure. The parameter lists are built on first
 * use and cached in fields, so later changes to the input fields do not reach them.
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

@ActionDescriptor(name = "Add Object", description = "Add Objects To Source Control Command", category = "CaldaRix TeamWork.Advanced Commands")
public class AddObject extends Action {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(AddObject.class);

    private static final String SCAPE_CHAR = "\\";

    /**
     * Filled by the first call to getInput and reused after that; getCLIAction and getActionResult
     * also read this field directly, so they depend on getInput having already run.
     */
    private List<InputParam> inputParameters = null;

    /**
     * Filled by the first call to getOutput and then reused, in the same way as inputParameters.
     */
    private List<OutputParam> outputParameters = null;

	/**
	 * Allowed values for the DBMS Type input; toString returns the constructor text, which
	 * getInput stores as that parameter's value.
	 */
	enum dbmstype7Type {

	    Oracle("Oracle"),
        SQL("SQL")
        ;

        private String value;

		dbmstype7Type(String value) {
            this.value = value;
		}

        @Override
        public String toString() {
            return value;
        }

	}

    @ParameterDescriptor(name = "Pipeline", description = "Pipeline name", 
    		in = true, out = false, nullable = false, order = 10, defaultValueAsString = "")
    private String pipeline1;

    @ParameterDescriptor(name = "Environment", description = "Environment name", 
    		in = true, out = false, nullable = false, order = 20, defaultValueAsString = "")
    private String environment2;

    @ParameterDescriptor(name = "Comment", description = "Comment about this Check In", 
    		in = true, out = false, nullable = false, order = 30, defaultValueAsString = "")
    private String comment3;

    /**
     * Optional (nullable = true), unlike the pipeline, environment and comment inputs, yet both
     * command templates always include the -File flag followed by its placeholder.
     */
    @ParameterDescriptor(name = "Objects List File", description = "Path to xml file containing objects list to check In", 
    		in = true, out = false, nullable = true, order = 40, defaultValueAsString = "")
    private String objectslistfile4;

    /**
     * Optional like the objects file, and likewise always present in the command templates after
     * -Task.
     */
    @ParameterDescriptor(name = "Task", description = "Task Id to associate this check In with", 
    		in = true, out = false, nullable = true, order = 50, defaultValueAsString = "")
    private String task5;

    @ParameterDescriptor(name = "CaldaRix TeamWork Server", description = "Hostname or address of TeamWork server", 
    		in = true, out = false, nullable = false, order = 60, defaultValueAsString = "")
    private String dbmaestroteamworkserver6;

    /**
     * Typed as the enum, so only Oracle or SQL can be held; getInput leaves the parameter value
     * unset when this is null.
     */
    @ParameterDescriptor(name = "DBMS Type", description = "Database type: Oracle/SQL", 
    		in = true, out = false, nullable = false, order = 70, defaultValueAsString = "")
    private dbmstype7Type dbmstype7;

    @ParameterDescriptor(name = "CaldaRix Automation Tool", description = "Full path to CaldaRix Automation Tool including filename and extension", 
    		in = true, out = false, nullable = false, order = 80, defaultValueAsString = "")
    private String dbmaestroautomationtool8;

    /**
     * Written by populateOutputParameters only when standard output is non-empty; otherwise it
     * keeps whatever value it already had.
     */
    @ParameterDescriptor(name = "Execution Output", description = "This output parameter holds the standard output of the command execution.", in = false, out = true)
    private String executionoutput1;

    @ParameterDescriptor(name = "Error Output", description = "This output parameter holds the standard error output of the command execution.", in = false, out = true)
    private String erroroutput2;

    /**
     * Copied from the execution result when that result has an exit code; getActionResult compares
     * it with 1 to decide failure.
     */
    @ParameterDescriptor(name = "Exit Code", description = "This output parameter holds the returned exit code of the command execution.", in = false, out = true)
    private Integer exitcode3;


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

    public String getcomment3() {
        return this.comment3;
    }
    public void setcomment3(String comment3) {
        this.comment3 = comment3;
    }

    public String getobjectslistfile4() {
        return this.objectslistfile4;
    }
    public void setobjectslistfile4(String objectslistfile4) {
        this.objectslistfile4 = objectslistfile4;
    }

    public String gettask5() {
        return this.task5;
    }
    public void settask5(String task5) {
        this.task5 = task5;
    }

    public String getdbmaestroteamworkserver6() {
        return this.dbmaestroteamworkserver6;
    }
    public void setdbmaestroteamworkserver6(String dbmaestroteamworkserver6) {
        this.dbmaestroteamworkserver6 = dbmaestroteamworkserver6;
    }

    public dbmstype7Type getdbmstype7() {
        return this.dbmstype7;
    }
    public void setdbmstype7(dbmstype7Type dbmstype7) {
        this.dbmstype7 = dbmstype7;
    }

    public String getdbmaestroautomationtool8() {
        return this.dbmaestroautomationtool8;
    }
    public void setdbmaestroautomationtool8(String dbmaestroautomationtool8) {
        this.dbmaestroautomationtool8 = dbmaestroautomationtool8;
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

    /**
     * Any exception while building or running the command returns a failed result that carries the
     * exception text, and the outputs are left untouched. On the normal path,
     * populateOutputParameters must run before getActionResult, because the latter reads
     * exitcode3.
     */
    @Override
    public ActionResult execute() {

        CLIAction action = null;
        ExecutionResult executionResult = null;

        try {
            action = getCLIAction();

            // Turns the action into one concrete command; the action carries a Windows variant and
            // a Linux variant.
            CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(action);

            log.debug("Command to execute  : " + cliCommand.getCommand());
            log.debug("Execution directory : " + cliCommand.getExecDir());

            executionResult = CommandLineExecutorHelper.executeCommand(cliCommand);

            log.debug("Execution result: " + executionResult.getStandardOutput());

        } catch (Exception e) {
            log.error("Action execution failed.", e);
            return new ActionResult(false, e.toString());
        }

        populateOutputParameters(executionResult);

        return getActionResult(action);
    }

    /**
     * Copies each part of the result into its output field. A null or empty result changes
     * nothing, each stream is copied only when it is non-empty, and the exit code is copied only
     * when it is non-null.
     */
    private void populateOutputParameters(ExecutionResult executionResult) {

        if (executionResult == null) {
            return;
        }

        if (executionResult.isEmpty()) {
            log.debug("Execution result is empty: skip populate parameters phasis!");
            return;
        }

        String patternString = null;
        Pattern pattern = null;
        Matcher matcher = null;
        String result = null;

        if (StringUtils.isNotEmpty(executionResult.getStandardOutput())) {
            // The class matches every character, newlines included, and the star allows an empty
            // match, so find() always succeeds at index 0 and takes the whole stream; for example,
            // "ok\nDone" is copied unchanged.
            patternString = "[ \\s\\S]*";
            try {
                // fill standard output
                pattern = Pattern.compile(patternString);
                matcher = pattern.matcher(executionResult.getStandardOutput());
                result = null;
                if (matcher.find()) {
                    result = matcher.group();
                }
                // String.valueOf would give the text "null" for a null result, but with this
                // pattern result is always set before this point.
                executionoutput1 = String.valueOf(result);
            } catch (PatternSyntaxException pse) {
                log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", pse);
            } catch (Exception e) {
                log.error("Caught exception during populating output parameter: Execution Output", e);
            }
        }

        if (StringUtils.isNotEmpty(executionResult.getStandardError())) {
            // Same whole-text match as for standard output, so the full error stream is copied.
            patternString = "[\\s\\S]*";
            try {
                // fill standard error
                pattern = Pattern.compile(patternString);
                matcher = pattern.matcher(executionResult.getStandardError());
                result = null;
                if (matcher.find()) {
                    result = matcher.group();
                }
                erroroutput2 = String.valueOf(result);
            } catch (PatternSyntaxException pse) {
                log.error("Caught exception during populating output parameter: Error Output. Bad pattern", pse);
            } catch (Exception e) {
                log.error("Caught exception during populating output parameter: Error Output", e);
            }
        }

        // A null exit code keeps the previous exitcode3, and getActionResult then tests that older
        // value.
        if (executionResult.getExitCode() != null) {
            exitcode3 = executionResult.getExitCode();
        }
    }

    /**
     * Starts from success with the action's success message and switches to failure when exitcode3
     * equals 1, the same rule that getErrorConditions declares. For example, exit code 1 gives a
     * failure whose message is the replaced "Error occured" text followed by <br/>, while exit
     * code 0 or 2 keeps the success result.
     */
    private ActionResult getActionResult(CLIAction action) {
        if (action == null) return new ActionResult(false, "Action is null");
        ActionResult result = new ActionResult(true, action.getSuccessMessage());
        StringBuilder buffer = new StringBuilder();
            if (ErrorHelper.testErrorCondition(exitcode3, Operations.EQUALS, "1")) {
            buffer.append(ReplacementsHelper.replaceInputParameters("Error occured", inputParameters)).append("<br/>");
        }
        String errMsg = buffer.toString();
        // The buffer is empty unless the exit-code test matched, so an empty message means
        // success.
        if (StringUtils.isNotEmpty(errMsg)) {
            result = new ActionResult(false, errMsg);
        }

        return result;
    }

    /**
     * Builds one InputParam per input, in the order of the descriptor's order values. Each Name
     * equals a placeholder used in getCliCommands; for example, Name "Pipeline" matches
     * ${Pipeline}. Values are read from the fields only at the first call.
     */
    private List<InputParam> getInput() {
        if (inputParameters == null) {
            // Create input parameters list
            inputParameters = new ArrayList<>();
            InputParam inputParam = null;
            inputParam = new InputParam();
            inputParam.setName("Pipeline");
            inputParam.setVariableName("pipeline");
            inputParam.setType(VarType.String);
            inputParam.setValue(this.pipeline1);
            inputParameters.add(inputParam);
            inputParam = new InputParam();
            inputParam.setName("Environment");
            inputParam.setVariableName("environment");
            inputParam.setType(VarType.String);
            inputParam.setValue(this.environment2);
            inputParameters.add(inputParam);
            inputParam = new InputParam();
            inputParam.setName("Comment");
            inputParam.setVariableName("comment");
            inputParam.setType(VarType.String);
            inputParam.setValue(this.comment3);
            inputParameters.add(inputParam);
            inputParam = new InputParam();
            inputParam.setName("Objects List File");
            inputParam.setVariableName("objectslistfile");
            inputParam.setType(VarType.String);
            inputParam.setValue(this.objectslistfile4);
            inputParameters.add(inputParam);
            inputParam = new InputParam();
            inputParam.setName("Task");
            inputParam.setVariableName("task");
            inputParam.setType(VarType.String);
            inputParam.setValue(this.task5);
            inputParameters.add(inputParam);
            inputParam = new InputParam();
            inputParam.setName("CaldaRix TeamWork Server");
            inputParam.setVariableName("dbmaestroteamworkserver");
            inputParam.setType(VarType.String);
            inputParam.setValue(this.dbmaestroteamworkserver6);
            inputParameters.add(inputParam);
            inputParam = new InputParam();
            inputParam.setName("DBMS Type");
            inputParam.setVariableName("dbmstype");
            // Selection rather than String, because the value comes from the enum; a null
            // dbmstype7 leaves the value unset instead of using the text "null".
            inputParam.setType(VarType.Selection);
            if (this.dbmstype7 != null) {
                inputParam.setValue(this.dbmstype7.toString());
            }
            inputParameters.add(inputParam);
            inputParam = new InputParam();
            inputParam.setName("CaldaRix Automation Tool");
            inputParam.setVariableName("dbmaestroautomationtool");
            inputParam.setType(VarType.String);
            inputParam.setValue(this.dbmaestroautomationtool8);
            inputParameters.add(inputParam);
        }
        return inputParameters;
    }

    /**
     * Builds the three output descriptors once, each with a REGEX filter whose value is read from
     * the matching output field at the moment of that first call.
     */
    private List<OutputParam> getOutput() {
        if (outputParameters == null) {
            // Create output parameters list
            outputParameters = new ArrayList<>();
            OutputParam outputParam = null;
            outputParam = new OutputParam();
            outputParam.setName("Execution Output");
            outputParam.setVariableName("executionoutput");
            outputParam.setType(VarType.String);
            outputParam.setFilterType(FilterType.REGEX);
            outputParam.setFilterValue(this.executionoutput1);
            outputParameters.add(outputParam);
            outputParam = new OutputParam();
            outputParam.setName("Error Output");
            outputParam.setVariableName("erroroutput");
            outputParam.setType(VarType.String);
            outputParam.setFilterType(FilterType.REGEX);
            outputParam.setFilterValue(this.erroroutput2);
            outputParameters.add(outputParam);
            outputParam = new OutputParam();
            outputParam.setName("Exit Code");
            outputParam.setVariableName("exitcode");
            outputParam.setType(VarType.Integer);
            outputParam.setFilterType(FilterType.REGEX);
            // A null exit code leaves the filter value unset, where calling toString on it would
            // throw.
            if (this.exitcode3 != null) {
                outputParam.setFilterValue(this.exitcode3.toString());
            }
            outputParameters.add(outputParam);
        }
        return outputParameters;
    }

    /**
     * Declares the single failure rule, Exit Code EQUALS "1", and attaches it to the CLIAction.
     * getActionResult applies the same rule directly to exitcode3, so the two must be changed
     * together.
     */
    private List<ErrorCondition> getErrorConditions() {
        ErrorCondition errorCondition = null;
        List<ErrorCondition> result = new ArrayList<>();
        errorCondition = new ErrorCondition();
        errorCondition.setMessage("Error occured");
        errorCondition.setParameter("Exit Code");
        errorCondition.setValue("1");
        errorCondition.setOperation(Operations.EQUALS);
        result.add(errorCondition);
        return result;
    }

    /**
     * Returns one command per OS, Windows first and then Linux. Both carry the same argument
     * sequence, a timeout of 30, and a wait for the process to finish.
     */
    private List<CliCommand> getCliCommands() {
        List<CliCommand> cmdList = new ArrayList<>();

        CliCommand command = null;
        Script script = null;

        // -------------------------------------------------------
        // ---------------------WINDOWS --------------------------
        // -------------------------------------------------------
        command = new CliCommand();
        command.setOsType(OS.WINDOWS);

        // The leading ${SCRIPT_NAME} puts the wrapper script in front of the java call, so the
        // script receives java and all of its arguments as its own arguments.
        command.setCommand("${SCRIPT_NAME} java -jar ${CaldaRix Automation Tool} -AddObjects -Pipeline ${Pipeline} -Environment ${Environment}" +
                " -Comment ${Comment} -File ${Objects List File} -Task ${Task} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");

        // %TEMP% is the Windows environment variable for the user's temporary folder, used as the
        // working directory.
        command.setExecDir("%TEMP%");

        // wrapper batch script: quotes each argument and runs the resulting command line
        script = new Script();
        // Delayed expansion lets the loop variables update inside the for blocks. %%~x strips any
        // quotes an argument already has, and each one is then re-wrapped in double quotes and
        // joined with spaces. This keeps a comment that contains spaces as one argument; for
        // example, java -jar t.jar is run as "java" "-jar" "t.jar".
        script.setContent("@echo off\nsetlocal enabledelayedexpansion\n\nset argCount=0\nfor %%x in (%*) do (\n   set /A argCount+=1\n   set \"argVec[!argCount!]=%%~x\"\n)\n\n\nSET myvar=\nfor /L %%i in (1,1,%argCount%) do (\n    SET myvar=!myvar! \"!argVec[%%i]!\"\n)\n\n\necho Executing command : %myvar%\n%myvar%");

        script.setName("AddObject1456056239288.bat");
        script.setExecDir("");
        script.setTimeout(30);
        script.setOverwriteOutput(false);
        // The script entry does not wait, but the command that holds it sets
        // waitForProcessToFinish to true.
        script.setWaitForProcess(false);

        command.setScript(script);
        command.setWaitForProcessToFinish(true);
        command.setOverwriteOutput(false);
        command.setTimeout(30);
        cmdList.add(command);

        // -------------------------------------------------------
        // ---------------------LINUX ----------------------------
        // -------------------------------------------------------
        command = new CliCommand();
        command.setOsType(OS.LINUX);
        // The Linux variant runs java directly with no wrapper, so nothing here adds quotes around
        // values such as the comment.
        command.setCommand("java -jar ${CaldaRix Automation Tool} -AddObjects -Pipeline ${Pipeline} -Environment ${Environment} -Comment ${Comment} -File ${Objects List File} -Task ${Task} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");
        command.setExecDir("/tmp/");
        command.setWaitForProcessToFinish(true);
        command.setOverwriteOutput(false);
        command.setTimeout(30);
        cmdList.add(command);

        return cmdList;
    }

    /**
     * Assembles the action for execute. setInputParamList(getInput()) must stay ahead of
     * setSuccessMessage, because that step reads the inputParameters field directly, and the field
     * is null until getInput has run.
     */
    private CLIAction getCLIAction() {
        CLIAction result = new CLIAction();
        result.setShellType(Shell.DEFAULT_OS);
        result.setCliCommands(getCliCommands());
        result.setInputParamList(getInput());
        result.setOutputParamList(getOutput());
        result.setName("Add Object");
        result.setDescription("Add Objects To Source Control Command");
        result.setCategory("Advanced Commands");
        // The four-argument replaceInputParameters call fills in the success text here, while
        // getActionResult uses the two-argument form for the error text.
        result.setSuccessMessage(ReplacementsHelper.replaceInputParameters("Execution succeeded", inputParameters, null, false));
        result.setErrorCondition(getErrorConditions());
        return result;
    }
}
