/*
 * Runs an external command-line tool as a platform action and turns its outcome into an action
 * result. execute calls getCLIAction, which gathers the command templates, input and output
 * parameter lists and an exit-code error condition into a CLIAction. CommandLineExecutorHelper
 * then builds and runs the command. populateOutputParameters copies stdout, stderr and the exit
 * code into the output fields. Finally, getActionResult turns exit code 1 into a failure. The
 * input and output lists are cached in fields on first build, so the order of these calls matters.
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

@ActionDescriptor(
        name = "Exit Deployment Mode",
        description = "Exit Deployment Mode Command",
        category = "CaldaRix TeamWork.Advanced Commands"
)
public class ExitDeploymentMode extends Action{
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(ExitDeploymentMode.class);

    private static final String SCAPE_CHAR = "\\";
    /**
     * Built once by getInput and then reused. getCLIAction and getActionResult both read this
     * field directly, so getInput must have filled it before either of them reads it.
     */
    private List<InputParam> inputParameters = null;
    /**
     * Cached by getOutput on its first call, in the same way as inputParameters.
     */
    private List<OutputParam> outputParameters = null;

    @ParameterDescriptor(
            name = "Pipeline",
            description = "Pipeline name",
            out = false,
            in = true,
            nullable = false,
            order = 10,
            defaultValueAsString = ""
    )
    private String pipeline1;

    @ParameterDescriptor(
            name = "Environment",
            description = "Environment name",
            out = false,
            in = true,
            nullable = false,
            order = 20,
            defaultValueAsString = ""
    )
    private String environment2;

    @ParameterDescriptor(
            name = "CaldaRix TeamWork Server",
            description = "Hostname or address of TeamWork server",
            out = false,
            in = true,
            nullable = false,
            order = 30,
            defaultValueAsString = ""
    )
    private String dbmaestroteamworkserver3;

    @ParameterDescriptor(
            name = "DBMS Type",
            description = "Database type: Oracle/SQL",
            out = false,
            in = true,
            nullable = false,
            order = 40,
            defaultValueAsString = ""
    )
    private dbmstype4Type dbmstype4;

    /**
     * Its value is placed right after "java -jar" in the command text of getCliCommands, so it
     * must name the jar file itself.
     */
    @ParameterDescriptor(
            name = "CaldaRix Automation Tool",
            description = "Full path to CaldaRix Automation Tool including filename and extension",
            out = false,
            in = true,
            nullable = false,
            order = 50,
            defaultValueAsString = ""
    )
    private String dbmaestroautomationtool5;

    /**
     * Set only after a run, by populateOutputParameters, and only when stdout is non-empty;
     * otherwise it keeps its earlier value.
     */
    @ParameterDescriptor(
            name = "Execution Output",
            description = "This output parameter holds the standard output of the command execution.",
            out = true,
            in = false
    )
    private String executionoutput1;

    @ParameterDescriptor(
            name = "Error Output",
            description = "This output parameter holds the standard error output of the command execution.",
            out = true,
            in = false
    )
    private String erroroutput2;

    /**
     * Stays null until a result carries an exit code. getActionResult compares it with 1 to decide
     * whether the run failed.
     */
    @ParameterDescriptor(
            name = "Exit Code",
            description = "This output parameter holds the returned exit code of the command execution.",
            out = true,
            in = false
    )
    private Integer exitcode3;

    /**
     * Selection type of the DBMS Type parameter. toString returns the label passed to each
     * constant, and getInput sends that label as the parameter value, so SQL becomes "SQL".
     */
    enum dbmstype4Type {
        Oracle("Oracle"),
        SQL("SQL");

        private String s;

        dbmstype4Type(String str) {
            s = str;
        }

        @Override
        public String toString() {
            return s;
        }
    }


    /**
     * Plain accessors with no checks. Once getInput or getOutput has built its list, the values
     * were already copied into it, so setting a field afterwards does not change the cached list.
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

    public String getdbmaestroteamworkserver3() {
        return dbmaestroteamworkserver3;
    }

    public void setdbmaestroteamworkserver3(String dbmaestroteamworkserver3) {
        this.dbmaestroteamworkserver3 = dbmaestroteamworkserver3;
    }

    public dbmstype4Type getdbmstype4() {
        return dbmstype4;
    }

    public void setdbmstype4(dbmstype4Type dbmstype4) {
        this.dbmstype4 = dbmstype4;
    }

    public String getdbmaestroautomationtool5() {
        return dbmaestroautomationtool5;
    }

    public void setdbmaestroautomationtool5(String dbmaestroautomationtool5) {
        this.dbmaestroautomationtool5 = dbmaestroautomationtool5;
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
     * Runs the configured command line and builds the action result from its outcome.
     *
     * @return A ActionResult object associated with the result of the
     *         action.
     */
    @Override
    public ActionResult execute() {
        // Any exception thrown while building the action, assembling the command or running it is
        // caught and returned as a failed result with the exception text. In that case the output
        // fields are left untouched.
        ExecutionResult executionResult;
        CLIAction action;
        try {
            // This call also fills inputParameters, which getActionResult reads later.
            action = getCLIAction();
            final CliCommand executionCommand = CommandLineExecutorHelper.getExecutionCommand(action);
            log.debug("Command to execute  : " + executionCommand.getCommand());
            log.debug("Execution directory : " + executionCommand.getExecDir());
            executionResult = CommandLineExecutorHelper.executeCommand(executionCommand);
            log.debug("Execution result: " + executionResult.getStandardOutput());
        } catch (Exception ex) {
            log.error("Action execution failed.", ex);
            return new ActionResult(false, ex.toString());
        }
        populateOutputParameters(executionResult);

        return getActionResult(action);
    }

    /**
     * A null or empty result leaves all three output fields unchanged. Each stream is copied only
     * when it is non-empty, and the exit code only when it is present.
     */
    private void populateOutputParameters(ExecutionResult result) {
        if (result == null) {
            return;
        }
        if (result.isEmpty()) {
            log.debug("Execution result is empty: skip populate parameters phasis!");
            return;
        }

        if (StringUtils.isNotEmpty(result.getStandardOutput())) {
            final String standardOutput = result.getStandardOutput();

            try {
                // The pattern accepts any character, including line breaks, and can match empty
                // text. find therefore succeeds at the start, and group returns the whole stdout,
                // so "a\nb" is stored as "a\nb".
                Pattern pattern = Pattern.compile("[ \\s\\S]*");
                Matcher matcher = pattern.matcher(standardOutput);

                String extracted = null;
                if (matcher.find()) {
                    extracted = matcher.group();
                }
                executionoutput1 = String.valueOf(extracted);
            } catch (PatternSyntaxException syntaxException) {
                log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", syntaxException);
            } catch (Exception ex) {
                log.error("Caught exception during populating output parameter: Execution Output", ex);
            }
        }

        if (StringUtils.isNotEmpty(result.getStandardError())) {
            final String standardError = result.getStandardError();

            try {
                // Same whole-text match as for stdout, applied here to stderr.
                Pattern pattern = Pattern.compile("[\\s\\S]*");
                Matcher matcher = pattern.matcher(standardError);

                String extracted = null;
                if (matcher.find()) {
                    extracted = matcher.group();
                }
                erroroutput2 = String.valueOf(extracted);
            } catch (PatternSyntaxException syntaxException) {
                log.error("Caught exception during populating output parameter: Error Output. Bad pattern", syntaxException);
            } catch (Exception ex) {
                log.error("Caught exception during populating output parameter: Error Output", ex);
            }
        }

        // When the exit code is missing, exitcode3 keeps its previous value.
        if (result.getExitCode() != null) {
            exitcode3 = result.getExitCode();
        }
    }

    /**
     * This method gathers data from all parameters and constructs the action result.
     *
     * @return the success message if the command executed successfully, or an error condition if occurred.
     */
    private ActionResult getActionResult(CLIAction action) {
        if (action == null) {
            return new ActionResult(false, "Action is null");
        }

        // Starts as a success carrying the success message. It is replaced below only if an error
        // line was collected.
        ActionResult actionResult = new ActionResult(true, action.getSuccessMessage());

        StringBuilder errorMessagesBuilder = new StringBuilder();

        // Exit code 1 appends "Error occured" after input placeholder replacement, followed by
        // <br/>. For example, exit code 1 gives a failed result with message "Error occured<br/>",
        // while exit code 0 keeps the success result.
        if (ErrorHelper.testErrorCondition(exitcode3, Operations.EQUALS, "1")) {
            errorMessagesBuilder.append(ReplacementsHelper.replaceInputParameters("Error occured", inputParameters)).append("<br/>");
        }

        String errorMessages = errorMessagesBuilder.toString();

        if (StringUtils.isNotEmpty(errorMessages)) {
            actionResult = new ActionResult(false, errorMessages);
        }

        return actionResult;
    }

    /**
     * Builds the five input parameters once, in the order of their descriptor order values. Each
     * value is taken from its field at that moment, and later calls return the same list.
     */
    private List<InputParam> getInput() {
        if (inputParameters == null) {
            inputParameters = new ArrayList<InputParam>();

            InputParam input = null;

        input = new InputParam();
            input.setName("Pipeline");
            input.setVariableName("pipeline");
            input.setType(VarType.String);
            input.setValue(pipeline1);
            inputParameters.add(input);
        input = new InputParam();
            input.setName("Environment");
            input.setVariableName("environment");
            input.setType(VarType.String);
            input.setValue(environment2);
            inputParameters.add(input);
        input = new InputParam();
            input.setName("CaldaRix TeamWork Server");
            input.setVariableName("dbmaestroteamworkserver");
            input.setType(VarType.String);
            input.setValue(dbmaestroteamworkserver3);
            inputParameters.add(input);
        input = new InputParam();
            input.setName("DBMS Type");
            input.setVariableName("dbmstype");
            // Selection type. Its value is set only when a DBMS type has been chosen; otherwise it
            // is left unset.
            input.setType(VarType.Selection);
            if (dbmstype4 != null) {
            input.setValue(dbmstype4.toString());
        }

            inputParameters.add(input);
        input = new InputParam();
            input.setName("CaldaRix Automation Tool");
            input.setVariableName("dbmaestroautomationtool");
            input.setType(VarType.String);
            input.setValue(dbmaestroautomationtool5);
            inputParameters.add(input);


        }
        return inputParameters;
    }

    /**
     * Builds the three output parameters once. Each filter value is read from its output field on
     * the first call, which in execute comes before the command runs.
     */
    private List<OutputParam> getOutput() {
        if (outputParameters == null) {
            outputParameters = new ArrayList<OutputParam>();

            OutputParam output = null;

            output = new OutputParam();
            output.setName("Execution Output");
            output.setVariableName("executionoutput");
            output.setType(VarType.String);
            output.setFilterType(FilterType.REGEX);
            output.setFilterValue(executionoutput1);
            outputParameters.add(output);

            output = new OutputParam();
            output.setName("Error Output");
            output.setVariableName("erroroutput");
            output.setType(VarType.String);
            output.setFilterType(FilterType.REGEX);
            output.setFilterValue(erroroutput2);
            outputParameters.add(output);

            output = new OutputParam();
            output.setName("Exit Code");
            output.setVariableName("exitcode");
            output.setType(VarType.Integer);
            output.setFilterType(FilterType.REGEX);
            // The exit-code filter value is set only when exitcode3 is not null.
            if (exitcode3 != null) {
                output.setFilterValue(exitcode3.toString());
            }
            outputParameters.add(output);
        }
        return outputParameters;
    }

    /**
     * Returns a new list on each call, holding the single exit-code-equals-1 condition.
     */
    private List<ErrorCondition> getErrorConditions() {
        List<ErrorCondition> errorConditions = new ArrayList<ErrorCondition>();

        // Exit code 1; getActionResult checks the exit code as well.
        ErrorCondition condition = new ErrorCondition();
            condition.setMessage("Error occured");
            condition.setParameter("Exit Code");
            condition.setValue("1");
            condition.setOperation(Operations.EQUALS);
        errorConditions.add(condition);

        return errorConditions;
    }

    /**
     * Returns one command for each of two OS types, Windows and Linux. Their command text is
     * identical; only the working directory differs.
     */
    private List<CliCommand> getCliCommands() {
        List<CliCommand> cliCommands = new ArrayList<CliCommand>();

        CliCommand command = null;

        command = new CliCommand();
        command.setOsType(OS.WINDOWS);
        // The ${...} placeholders use the display names set on the input parameters in getInput.
        // Renaming a parameter there means changing these placeholders too.
        command.setCommand("java -jar ${CaldaRix Automation Tool} -ExitIntegration -Pipeline ${Pipeline} -Environment ${Environment} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");
        command.setExecDir("%TEMP%");
        // Waiting for the process to finish, with a timeout of 30, means the exit code and output
        // exist when populateOutputParameters reads them.
        command.setWaitForProcessToFinish(true);
        command.setOverwriteOutput(false);
        command.setTimeout(30);
        cliCommands.add(command);

        command = new CliCommand();
        command.setOsType(OS.LINUX);
        command.setCommand("java -jar ${CaldaRix Automation Tool} -ExitIntegration -Pipeline ${Pipeline} -Environment ${Environment} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");
        command.setExecDir("/tmp/");
        command.setWaitForProcessToFinish(true);
        command.setOverwriteOutput(false);
        command.setTimeout(30);
        cliCommands.add(command);

        return cliCommands;
    }

    /**
     * Builds a fresh CLIAction on each call but reuses the cached input and output lists.
     */
    private CLIAction getCLIAction() {
        CLIAction action = new CLIAction();

        action.setShellType(Shell.DEFAULT_OS);
        action.setCliCommands(getCliCommands());
        // Must stay before setSuccessMessage, because that line reads the inputParameters field
        // directly instead of calling getInput.
        action.setInputParamList(getInput());
        action.setOutputParamList(getOutput());
        action.setName("Exit Deployment Mode");
        action.setDescription("Exit Deployment Mode Command");
        action.setCategory("Advanced Commands");
        action.setSuccessMessage(ReplacementsHelper.replaceInputParameters("Execution succeeded", inputParameters, null, false));
        action.setErrorCondition(getErrorConditions());

        return action;
    }

}
