/*
 * Runs a command-line tool as a platform action. execute builds a CLIAction from the parameter
 * fields and has CommandLineExecutorHelper turn it into a command and run it. It then copies
 * stdout, stderr and the exit code back into the output fields and decides whether the run
 * succeeded or failed. On Windows the command goes through a generated batch wrapper script, while
 * on Linux java is started directly. The input and output parameter lists are built lazily and
 * cached in fields, so they carry the values the fields held when getCLIAction first ran.
 * getActionResult reads inputParameters filled by getCLIAction and exitcode3 set by
 * populateOutputParameters, so execute calls them in that order.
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
 * Runs the CaldaRix Automation Tool's Validate command through a generated batch wrapper and
 * exposes stdout, stderr and the exit code as output parameters.
 */
@ActionDescriptor(name = "Validate", description = "Validate Command", category = "CaldaRix TeamWork.")
public class Validate extends Action {

    /////////////////////////////////////////////////////////////////////////
    // Action data and meta-data
    /////////////////////////////////////////////////////////////////////////
    
    private static final long serialVersionUID = 1L;

    /**
     * Shared by all instances; logs the command, execution directory and stdout at debug level,
     * and failures at error level.
     */
    private static final Logger log = Logger.getLogger(Validate.class);

    private static final String SCAPE_CHAR = "\\"; 

    /**
     * Cache for getInput. It stays null until the first getInput call, after which the same list
     * is returned and is also used for message replacement in getCLIAction and getActionResult.
     */
    private List<InputParam> inputParameters = null;
    /**
     * Cache for getOutput, filled on the first call and reused afterwards.
     */
    private List<OutputParam> outputParameters = null;

    /**
     * The name "Pipeline" given here is the same text that getInput registers and that the
     * ${Pipeline} placeholder in both command lines uses.
     */
    @ParameterDescriptor(name = "Pipeline", description = "Pipeline name", in = true, out = false, nullable = false, order = 10, defaultValueAsString = "")
    private String pipeline1;
    
    @ParameterDescriptor(name = "Environment", description = "Environment name", in = true, out = false, nullable = false, order = 20, defaultValueAsString = "")
    private String environment2;
    
    /**
     * The only input declared nullable, so it may be left unset while the descriptor marks the
     * others as required.
     */
    @ParameterDescriptor(name = "Other Environment", description = "Used to specify a specific Environment to be used for comparison.\nIf not specified, next environment, from the pipeline will be taken.", in = true, out = false, nullable = true, order = 30, defaultValueAsString = "")
    private String otherenvironment3;
    
    enum action5Type {forward("forward"), refresh("refresh"), rollback("rollback");
        private String value;
        private action5Type(String val) {
            value = val;
        }
        public String toString() {
            return value;
        }
    }
    
    /**
     * Values of the Action input. toString returns the stored text, and that text is the string
     * getInput hands over for ${Action}, e.g. Forward gives "Forward".
     */
    enum action4Type {Forward("Forward"), Rollback("Rollback");
        private String value;
        private action4Type(String val) {
            value = val;
        }
        public String toString() {
            return value;
        }
    }
    
    /**
     * Values of the DBMS Type input; getInput passes toString, "Oracle" or "SQL", as the value for
     * ${DBMS Type}.
     */
    enum dbmstype6Type {Oracle("Oracle"), SQL("SQL");
        private String value;
        private dbmstype6Type(String val) {
            value = val;
        }
        public String toString() {
            return value;
        }
    }
    
    enum db7Type {Oracle("Oracle"), SQL("SQL");
        private String value;
        private db7Type(String val) {
            value = val;
        }
        public String toString() {
            return value;
        }
    }

    /**
     * The field starts as Forward, so getInput has a value even when nothing is set. If null is
     * passed to setaction4, the Action parameter is left without a value.
     */
    @ParameterDescriptor(name = "Action", description = "Specify Action type, forward for the next environment in pipeline.\nrefresh to take new version from next environment to this one, and rollback to revert changes made from latest label.\nDefault action type is forward", in = true, out = false, nullable = false, order = 40, defaultValueAsString = "Forward")
    private action4Type action4 = action4Type.Forward;
    
    @ParameterDescriptor(name = "CaldaRix TeamWork Server", description = "Hostname or address of TeamWork server", in = true, out = false, nullable = false, order = 50, defaultValueAsString = "")
    private String dbmaestroteamworkserver5;
    
    /**
     * There is no field default, so unless it is set it stays null and getInput adds the DBMS Type
     * parameter with no value.
     */
    @ParameterDescriptor(name = "DBMS Type", description = "Database type: Oracle/SQL", in = true, out = false, nullable = false, order = 60, defaultValueAsString = "")
    private dbmstype6Type dbmstype6;
    
    @ParameterDescriptor(name = "CaldaRix Automation Tool", description = "Full path to CaldaRix Automation Tool including filename and extension", in = true, out = false, nullable = false, order = 70, defaultValueAsString = "")
    private String dbmaestroautomationtool7;
    
    /**
     * Output fields are written only by populateOutputParameters after the command has run. Each
     * keeps its previous value when the matching stream is empty or the exit code is null.
     */
    @ParameterDescriptor(name = "Execution Output", description = "This output parameter holds the standard output of the command execution.", in = false, out = true)
    private String executionoutput1;
    
    @ParameterDescriptor(name = "Error Output", description = "This output parameter holds the standard error output of the command execution.", in = false, out = true)
    private String erroroutput2;
    
    @ParameterDescriptor(name = "Exit Code", description = "This output parameter holds the returned exit code of the command execution.", in = false, out = true)
    private Integer exitcode3;


    /////////////////////////////////////////////////////////////////////////
    // Getters and Setters
    /////////////////////////////////////////////////////////////////////////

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

    public String getotherenvironment3() {
        return otherenvironment3;
    }

    public void setotherenvironment3(String otherenvironment3) {
        this.otherenvironment3 = otherenvironment3;
    }

    public action4Type getaction4() {
        return action4;
    }

    public void setaction4(action4Type action4) {
        this.action4 = action4;
    }

    public String getdbmaestroteamworkserver5() {
        return dbmaestroteamworkserver5;
    }

    public void setdbmaestroteamworkserver5(String dbmaestroteamworkserver5) {
        this.dbmaestroteamworkserver5 = dbmaestroteamworkserver5;
    }

    public dbmstype6Type getdbmstype6() {
        return dbmstype6;
    }

    public void setdbmstype6(dbmstype6Type dbmstype6) {
        this.dbmstype6 = dbmstype6;
    }

    public String getdbmaestroautomationtool7() {
        return dbmaestroautomationtool7;
    }

    public void setdbmaestroautomationtool7(String dbmaestroautomationtool7) {
        this.dbmaestroautomationtool7 = dbmaestroautomationtool7;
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


    /////////////////////////////////////////////////////////////////////////
    // Execution
    /////////////////////////////////////////////////////////////////////////

    @Override
    public ActionResult execute() {
        // Declared outside the try so the action and result are still available after it for
        // populateOutputParameters and getActionResult.
        CLIAction action = null;
        ExecutionResult eResult = null;

        try {
            action = getCLIAction();
            // The helper turns the CLIAction into the single CliCommand to run; its command and
            // directory are logged before execution.
            CliCommand commandToExec = CommandLineExecutorHelper.getExecutionCommand(action);
            log.debug("Command to execute  : " + commandToExec.getCommand());
            log.debug("Execution directory : " + commandToExec.getExecDir());

            eResult = CommandLineExecutorHelper.executeCommand(commandToExec);
            log.debug("Execution result: " + eResult.getStandardOutput());
        } catch (Exception e) {
            log.error("Action execution failed.", e);
            return new ActionResult(false, e.toString());
        }

        // Outputs are populated before getActionResult because it tests exitcode3 against the
        // error rule.
        populateOutputParameters(eResult);
        return getActionResult(action);
    }
    
    private void populateOutputParameters(ExecutionResult executionResult) {
        // A null result leaves every output field unchanged.
        if (executionResult == null) {
            return;
        }
        
        if (executionResult.isEmpty()) {
           log.debug("Execution result is empty: skip populate parameters phasis!");
           return;
        }
        
        Pattern pattern = null;
        Matcher matcher = null;

        
        // The pattern [\s\S]* matches any character, including line breaks, so find() at the start
        // greedily takes the whole text. For example, stdout "OK\nDone" becomes executionoutput1
        // "OK\nDone". Because this pattern also matches empty text, find always succeeds and the
        // value is never the "null" that String.valueOf gives for a missing match.
        if (StringUtils.isNotEmpty(executionResult.getStandardOutput())) {
            String toSearchIn = executionResult.getStandardOutput();
            try {
                pattern = Pattern.compile("[\\s\\S]*");
                matcher = pattern.matcher(toSearchIn);
                String outputParameterValue = null; 
                if (matcher.find()) {
                    outputParameterValue = matcher.group();
                }
                executionoutput1 = String.valueOf(outputParameterValue);
            } catch (PatternSyntaxException e) {
                log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
            } catch(Exception e) {
                log.error("Caught exception during populating output parameter: Execution Output", e);
            }
        }
                
        // Same whole-text capture for stderr. An empty or null stderr skips this block and keeps
        // erroroutput2 as it was.
        if (StringUtils.isNotEmpty(executionResult.getStandardError())) {
            String toSearchIn = executionResult.getStandardError();
            try {
                pattern = Pattern.compile("[\\s\\S]*");
                matcher = pattern.matcher(toSearchIn);
                String outputParameterValue = null; 
                if (matcher.find()) {
                    outputParameterValue = matcher.group();
                }
                erroroutput2 = String.valueOf(outputParameterValue);
            } catch (PatternSyntaxException e) {
                log.error("Caught exception during populating output parameter: Error Output. Bad pattern", e);
            } catch(Exception e) {
                log.error("Caught exception during populating output parameter: Error Output", e);
            }
        }
                
        // A null exit code leaves exitcode3 unchanged, which for a fresh instance means null.
        if (executionResult.getExitCode() != null) {
            exitcode3 = executionResult.getExitCode();
        }
    }

    private ActionResult getActionResult(CLIAction action) {
        // Reports failure for a missing action instead of reading its success message.
        if (action == null) {
            return new ActionResult(false, "Action is null");
        }
        // Starts as a success carrying the message built in getCLIAction; it is replaced below
        // only if the error rule fires.
        ActionResult actionResult = new ActionResult(true, action.getSuccessMessage());

        StringBuilder messageBuilder = new StringBuilder();
        // Mirrors the single rule in getErrorConditions: an exit code equal to "1" adds "Error
        // occured" with input placeholders replaced, followed by <br/>. Only this rule is checked,
        // so exit code 1 fails while 0 or 2 add nothing and the result stays successful.
        if (ErrorHelper.testErrorCondition(exitcode3, Operations.EQUALS, "1")) {
            messageBuilder.append(ReplacementsHelper.replaceInputParameters("Error occured", this.inputParameters)).append("<br/>");
        }

        String errorMessage = messageBuilder.toString();
        // A non-empty message means the rule fired, so the result is rebuilt as a failure whose
        // text is that message.
        if (StringUtils.isNotEmpty(errorMessage)) {
            actionResult = new ActionResult(false, errorMessage);
        }
        return actionResult;
    }

    /////////////////////////////////////////////////////////////////////////
    // Action configuration
    /////////////////////////////////////////////////////////////////////////

    private List<InputParam> getInput() {
        // Built once, reading the field values at this moment, so later setter calls do not change
        // the cached list.
        if (inputParameters == null) {
            inputParameters = new ArrayList<>();
            InputParam parameter = null;
                
            parameter = new InputParam();
            // The name text is the same as the ${Pipeline} placeholder in the command lines; the
            // variable name is a separate lower-case identifier.
            parameter.setName("Pipeline");
            parameter.setVariableName("pipeline");
            parameter.setType(VarType.String);
            parameter.setValue(pipeline1);
            inputParameters.add(parameter);
                
            parameter = new InputParam();
            parameter.setName("Environment");
            parameter.setVariableName("environment");
            parameter.setType(VarType.String);
            parameter.setValue(environment2);
            inputParameters.add(parameter);
                
            parameter = new InputParam();
            parameter.setName("Other Environment");
            parameter.setVariableName("otherenvironment");
            parameter.setType(VarType.String);
            parameter.setValue(otherenvironment3);
            inputParameters.add(parameter);
                
            parameter = new InputParam();
            parameter.setName("Action");
            parameter.setVariableName("action");
            parameter.setType(VarType.Selection);
            // Selection inputs take the enum's text. A null enum leaves the value unset instead of
            // calling toString on null.
            if (action4 != null) {
                parameter.setValue(action4.toString());
            }
            inputParameters.add(parameter);
                
            parameter = new InputParam();
            parameter.setName("CaldaRix TeamWork Server");
            parameter.setVariableName("dbmaestroteamworkserver");
            parameter.setType(VarType.String);
            parameter.setValue(dbmaestroteamworkserver5);
            inputParameters.add(parameter);
                
            parameter = new InputParam();
            parameter.setName("DBMS Type");
            parameter.setVariableName("dbmstype");
            parameter.setType(VarType.Selection);
            if (dbmstype6 != null) {
                parameter.setValue(dbmstype6.toString());
            }
            inputParameters.add(parameter);
                
            parameter = new InputParam();
            parameter.setName("CaldaRix Automation Tool");
            parameter.setVariableName("dbmaestroautomationtool");
            parameter.setType(VarType.String);
            parameter.setValue(dbmaestroautomationtool7);
            inputParameters.add(parameter);
        }
        return inputParameters;
    }
    
    private List<OutputParam> getOutput() {
        // Built during getCLIAction, before the command runs, so each filter value is whatever the
        // matching output field held then. On a fresh instance all three are null.
        if (outputParameters == null) {
            outputParameters = new ArrayList<>();
            OutputParam parameter = null;
                
            parameter = new OutputParam();
            parameter.setName("Execution Output");
            parameter.setVariableName("executionoutput");
            parameter.setType(VarType.String);
            parameter.setFilterType(FilterType.REGEX);
            parameter.setFilterValue(executionoutput1);
            outputParameters.add(parameter);
                
            parameter = new OutputParam();
            parameter.setName("Error Output");
            parameter.setVariableName("erroroutput");
            parameter.setType(VarType.String);
            parameter.setFilterType(FilterType.REGEX);
            parameter.setFilterValue(erroroutput2);
            outputParameters.add(parameter);
                
            parameter = new OutputParam();
            parameter.setName("Exit Code");
            parameter.setVariableName("exitcode");
            parameter.setType(VarType.Integer);
            parameter.setFilterType(FilterType.REGEX);
            // A null exit code leaves the filter value unset instead of calling toString on null.
            if (exitcode3 != null) {
                parameter.setFilterValue(exitcode3.toString());
            }
            outputParameters.add(parameter);
        }
        return outputParameters;
    }

    /**
     * Creates a new list on every call holding one condition: parameter "Exit Code" EQUALS "1"
     * yields "Error occured". getActionResult tests the same rule directly.
     */
    private List<ErrorCondition> getErrorConditions() {
        ErrorCondition errCondition = null;
        List<ErrorCondition> errConditions = new ArrayList<>();
                
        errCondition = new ErrorCondition();
        errCondition.setMessage("Error occured");
        errCondition.setParameter("Exit Code");
        errCondition.setValue("1");
        errCondition.setOperation(Operations.EQUALS);
        errConditions.add(errCondition);
        return errConditions;
    }

    private List<CliCommand> getCliCommands() {
        List<CliCommand> cliCommands = new ArrayList<>();

        Script script = null;
        CliCommand cliCommand = null;

        // The Windows command starts with ${SCRIPT_NAME}, so the batch wrapper set below receives
        // the java command line as its arguments. It runs in %TEMP% and waits for the process to
        // finish.
        cliCommand = new CliCommand();
        cliCommand.setOsType(OS.WINDOWS);
        cliCommand.setCommand("${SCRIPT_NAME} java -jar ${CaldaRix Automation Tool} -Validate -Pipeline ${Pipeline} -Environment ${Environment} -OtherEnvironment ${Other Environment} -Action ${Action} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");
        cliCommand.setExecDir("%TEMP%");

        script = new Script();
        // The wrapper counts its arguments, strips quotes from each with %%~x, re-quotes each one
        // and joins them with spaces. It then echoes the line and runs it. For example, the
        // arguments java, -jar and "C:\t o.jar" become "java" "-jar" "C:\t o.jar", so a path with
        // spaces stays one token.
        script.setContent("@echo off\nsetlocal enabledelayedexpansion\n\nset argCount=0\nfor %%x in (%*) do (\n   set /A argCount+=1\n   set \"argVec[!argCount!]=%%~x\"\n)\n\n\nSET myvar=\nfor /L %%i in (1,1,%argCount%) do (\n    SET myvar=!myvar! \"!argVec[%%i]!\"\n)\n\n\necho Executing command : %myvar%\n%myvar%");
        // Uses a fixed script file name. overwriteOutput and waitForProcess are false on the
        // script itself, while the enclosing command waits for completion.
        script.setName("Validate1456056238663.bat");
        script.setExecDir("");
        script.setTimeout(30);
        script.setOverwriteOutput(false);
        script.setWaitForProcess(false);
        cliCommand.setScript(script);
        cliCommand.setWaitForProcessToFinish(true);
        cliCommand.setOverwriteOutput(false);
        cliCommand.setTimeout(30);
        cliCommands.add(cliCommand);
                
        cliCommand = new CliCommand();
        // Linux runs java directly in /tmp/ without a wrapper script, using the same arguments and
        // timeout as the Windows command.
        cliCommand.setOsType(OS.LINUX);
        cliCommand.setCommand("java -jar ${CaldaRix Automation Tool} -Validate -Pipeline ${Pipeline} -Environment ${Environment} -OtherEnvironment ${Other Environment} -Action ${Action} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");
        cliCommand.setExecDir("/tmp/");
        cliCommand.setWaitForProcessToFinish(true);
        cliCommand.setOverwriteOutput(false);
        cliCommand.setTimeout(30);
        cliCommands.add(cliCommand);

        return cliCommands;
    }

    private CLIAction getCLIAction() {
        CLIAction action = new CLIAction();
        action.setShellType(Shell.DEFAULT_OS);
        action.setCliCommands(getCliCommands());
        // getInput runs before the success message below is built, because that call reads
        // this.inputParameters, which is null until getInput fills it.
        action.setInputParamList(getInput());
        action.setOutputParamList(getOutput());
        action.setName("Validate");
        action.setDescription("Validate Command");
        action.setCategory("");
        action.setSuccessMessage(ReplacementsHelper.replaceInputParameters("Execution succeeded", this.inputParameters, null,
                false));
        // Error conditions are rebuilt on each call and attached to the action alongside the
        // commands and parameter lists.
        action.setErrorCondition(getErrorConditions());
        return action;
    }
}
