/*
 * Runs a deployment step as a platform action by filling a command-line template with the action's
 * input fields and executing it. execute asks getCLIAction for a CLIAction that bundles per-OS
 * commands, input and output parameter records and an error condition, runs it through
 * CommandLineExecutorHelper, then copies stdout, stderr and exit code into the output fields.
 * getActionResult then reports success unless the exit code equals 1. The input and output
 * parameter lists are built once and cached on the instance, so their values are fixed when they
 * are first built and reused by later calls.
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

@ActionDescriptor(name = "Deploy", description = "Deploy Command", category = "CaldaRix TeamWork")
public class Deploy extends Action {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(Deploy.class);
        private static final String SCAPE_CHAR = "\\";
    
        /**
         * Built lazily by getInput and reused afterwards; getActionResult and getCLIAction read it
         * directly for placeholder replacement, so getInput has to run before either of them uses
         * it.
         */
        private List<InputParam> inputParameters = null;
        /**
         * Cached like inputParameters; the filter values are copied from the output fields when
         * the list is first built, which happens before the command runs.
         */
        private List<OutputParam> outputParameters = null;
        
    enum DbType {
        Oracle("Oracle"),
        SQL("SQL"),;

        private String value;

        DbType(String value) {
            this.value = value;
        }

        public String toString() {
            return this.value;
        }
    }    
    
    /**
     * toString returns the display value, and getInput passes that value as the DBMS Type
     * selection that fills the -db argument.
     */
    enum dbmstype5Type {
        Oracle("Oracle"),
        SQL("SQL"),;

        private String value;

        dbmstype5Type(String value) {
            this.value = value;
        }

        public String toString() {
            return this.value;
        }
    }    

	/**
	 * The name of each input descriptor here matches a ${...} placeholder in the command template,
	 * so renaming one means updating getInput and getCliCommands too; order sets its position
	 * among the inputs (10 to 60).
	 */
	@ParameterDescriptor(name = "Pipeline", description = "Pipeline name", 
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
			
	@ParameterDescriptor(name = "From Environment Name", description = "Environment name", 
		  out = false, 
		  in = true, 
		  nullable = false, 
		  order = 20, 
		  defaultValueAsString = "")

	private String fromenvironmentname2;

	public String getfromenvironmentname2() {
	    return fromenvironmentname2;
	}

	public void setfromenvironmentname2(String fromenvironmentname2) {
	    this.fromenvironmentname2 = fromenvironmentname2;
	}
			
	@ParameterDescriptor(name = "New Label Name", description = "New label name to be used during the build.", 
		  out = false, 
		  in = true, 
		  nullable = false, 
		  order = 30, 
		  defaultValueAsString = "")

	private String newlabelname3;

	public String getnewlabelname3() {
	    return newlabelname3;
	}

	public void setnewlabelname3(String newlabelname3) {
	    this.newlabelname3 = newlabelname3;
	}
			
	@ParameterDescriptor(name = "CaldaRix TeamWork Server", description = "Hostname or address of TeamWork server", 
		  out = false, 
		  in = true, 
		  nullable = false, 
		  order = 40, 
		  defaultValueAsString = "")

	private String dbmaestroteamworkserver4;

	public String getdbmaestroteamworkserver4() {
	    return dbmaestroteamworkserver4;
	}

	public void setdbmaestroteamworkserver4(String dbmaestroteamworkserver4) {
	    this.dbmaestroteamworkserver4 = dbmaestroteamworkserver4;
	}
			
	/**
	 * Typed by the enum, so only Oracle or SQL can be chosen; a null selection reaches getInput
	 * and leaves the parameter value unset.
	 */
	@ParameterDescriptor(name = "DBMS Type", description = "Database type: Oracle/SQL", 
		  out = false, 
		  in = true, 
		  nullable = false, 
		  order = 50, 
		  defaultValueAsString = "")

	private dbmstype5Type dbmstype5;

	public dbmstype5Type getdbmstype5() {
	    return dbmstype5;
	}

	public void setdbmstype5(dbmstype5Type dbmstype5) {
	    this.dbmstype5 = dbmstype5;
	}
			
	@ParameterDescriptor(name = "CaldaRix Automation Tool", description = "Full path to CaldaRix Automation Tool including filename and extension", 
		  out = false, 
		  in = true, 
		  nullable = false, 
		  order = 60, 
		  defaultValueAsString = "")

	private String dbmaestroautomationtool6;

	public String getdbmaestroautomationtool6() {
	    return dbmaestroautomationtool6;
	}

	public void setdbmaestroautomationtool6(String dbmaestroautomationtool6) {
	    this.dbmaestroautomationtool6 = dbmaestroautomationtool6;
	}
			
	/**
	 * This and the two outputs below are written only by populateOutputParameters, after a command
	 * has run.
	 */
	@ParameterDescriptor(name = "Execution Output", 
						description = "This output parameter holds the standard output of the command execution.", 
						out = true, 
						in = false)
	private String executionoutput1;
	
	public String getexecutionoutput1() {
	    return executionoutput1;
	}
	
	public void setexecutionoutput1(String executionoutput1) {
	    this.executionoutput1 = executionoutput1;
	}
	
	@ParameterDescriptor(name = "Error Output", 
				description = "This output parameter holds the standard error output of the command execution.", 
				out = true, 
				in = false)
	private String erroroutput2;

	public String geterroroutput2() {
	    return erroroutput2;
	}

	public void seterroroutput2(String erroroutput2) {
	    this.erroroutput2 = erroroutput2;
	}

	/**
	 * Stays at its previous value, null on a fresh instance, when the execution result carries no
	 * exit code; getActionResult compares it with "1".
	 */
	@ParameterDescriptor(name = "Exit Code", 
				description = "This output parameter holds the returned exit code of the command execution.", 
				out = true, 
				in = false)
	private Integer exitcode3;

	public Integer getexitcode3() {
	    return exitcode3;
	}

	public void setexitcode3(Integer exitcode3) {
	    this.exitcode3 = exitcode3;
	}

	/**
	 * Any exception while building or running the command returns a failed result carrying the
	 * exception text, and the output fields are left untouched.
	 */
	@Override
	public ActionResult execute() {
	    CLIAction theAction = null;
	    ExecutionResult result = null;
	    try {
		theAction = getCLIAction();
		// Reduces the action, which holds both a Windows and a Linux command, to the single
		// CliCommand that is actually run.
		CliCommand executionCommand = CommandLineExecutorHelper.getExecutionCommand(theAction);
		log.debug("Command to execute  : " + executionCommand.getCommand());
		log.debug("Execution directory : " + executionCommand.getExecDir());
		result = CommandLineExecutorHelper.executeCommand(executionCommand);
		log.debug("Execution result: " + result.getStandardOutput());
	    } catch (Exception th) {
		log.error("Action execution failed.", th);
		return new ActionResult(false, th.toString());
	    }
	    
	    // Must come before getActionResult, which decides success from the exitcode3 value set
	    // here.
	    this.populateOutputParameters(result);
	    return getActionResult(theAction);
	}

	/**
	 * A null or empty result leaves all three output fields as they were.
	 */
	private void populateOutputParameters(ExecutionResult result) {
	    if (result == null) {
		return;
	    }
	    if (result.isEmpty()) {
		log.debug("Execution result is empty: skip populate parameters phasis!");
		return;
	    }
	    
	    Matcher m = null;
	    if (StringUtils.isNotEmpty(result.getStandardOutput())) {
		String outValue = result.getStandardOutput();
		try {
			// The class matches any character, newlines included, and * also matches nothing, so
			// find always succeeds at position 0 and returns the whole text; for "ok\nDone" the
			// group is "ok\nDone".
			m = Pattern.compile("[ \\s\\S]*").matcher(outValue);
		    String group = null;
		    if (m.find()) {
			group = m.group();
		    }
		    this.executionoutput1 = String.valueOf(group);
		} catch (PatternSyntaxException pse) {
		    log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", pse);
		} catch (Exception error) {
		    log.error("Caught exception during populating output parameter: Execution Output", error);
		}
	    }
	    
	    // Same whole-text capture as above, applied to standard error.
	    if (StringUtils.isNotEmpty(result.getStandardError())) {
		String outValue = result.getStandardError();
		try {
		    m = Pattern.compile("[\\s\\S]*").matcher(outValue);
		    String group = null;
		    if (m.find()) {
			group = m.group();
		    }
		    this.erroroutput2 = String.valueOf(group);
		} catch (PatternSyntaxException pse) {
		    log.error("Caught exception during populating output parameter: Error Output. Bad pattern", pse);
		} catch (Exception error) {
		    log.error("Caught exception during populating output parameter: Error Output", error);
		}
	    }
	    
	    // Checked separately because a missing exit code must not overwrite an earlier one with
	    // null.
	    if (result.getExitCode() != null) {
		this.exitcode3 = result.getExitCode();
	    }
	}

	/**
	 * Starts from success with the action's success message and switches to failure only when the
	 * exit code equals 1; a null action fails at once.
	 */
	private ActionResult getActionResult(CLIAction action) {
	    if(action == null){
	    	return new ActionResult(false, "Action is null");
	    }
	    ActionResult actionResult = new ActionResult(true, action.getSuccessMessage());
	    
	    StringBuilder builder = new StringBuilder();
        // Repeats the condition set up in getErrorConditions, so the "1" literal and the "Error
        // occured" message must be changed in both places together; a match yields "Error
        // occured<br/>" after input placeholders are replaced.
        if(ErrorHelper.testErrorCondition(exitcode3, Operations.EQUALS, "1")){
            builder.append(ReplacementsHelper.replaceInputParameters("Error occured", inputParameters)).append("<br/>");
        }
        
        String errorMsg = builder.toString();
        if(StringUtils.isNotEmpty(errorMsg)){
            actionResult = new ActionResult(false, errorMsg);
        }
	    
	    return actionResult;
	}

			/**
			 * Each setName value must equal the placeholder text in the command template; for
			 * example, "Pipeline" fills ${Pipeline}. Values are read from the fields only on the
			 * first call.
			 */
			private List<InputParam> getInput() {
		    if (inputParameters == null) {
		        inputParameters = new ArrayList<>();
		        InputParam inputParameter = null;

			/* input pin <<pipeline1>> of type <<String>> */
			inputParameter = new InputParam();
			inputParameter.setName("Pipeline");
			inputParameter.setVariableName("pipeline");
			inputParameter.setType(VarType.String);
			inputParameter.setValue(pipeline1);
			inputParameters.add(inputParameter);

				
			/* input pin <<fromenvironmentname2>> of type <<String>> */
			inputParameter = new InputParam();
			inputParameter.setName("From Environment Name");
			inputParameter.setVariableName("fromenvironmentname");
			inputParameter.setType(VarType.String);
			inputParameter.setValue(fromenvironmentname2);
			inputParameters.add(inputParameter);

				
			/* input pin <<newlabelname3>> of type <<String>> */
			inputParameter = new InputParam();
			inputParameter.setName("New Label Name");
			inputParameter.setVariableName("newlabelname");
			inputParameter.setType(VarType.String);
			inputParameter.setValue(newlabelname3);
			inputParameters.add(inputParameter);

				
			/* input pin <<dbmaestroteamworkserver4>> of type <<String>> */
			inputParameter = new InputParam();
			inputParameter.setName("CaldaRix TeamWork Server");
			inputParameter.setVariableName("dbmaestroteamworkserver");
			inputParameter.setType(VarType.String);
			inputParameter.setValue(dbmaestroteamworkserver4);
			inputParameters.add(inputParameter);

				
			/* input pin <<dbmstype5>> of type <<Selection>> */
			inputParameter = new InputParam();
			inputParameter.setName("DBMS Type");
			inputParameter.setVariableName("dbmstype");
			inputParameter.setType(VarType.Selection);
            // Selection values are stored as text, so the enum is converted with toString; without
            // a selection the value stays unset.
            if (dbmstype5 != null) {
                inputParameter.setValue(dbmstype5.toString());
            }
			inputParameters.add(inputParameter);

				
			/* input pin <<dbmaestroautomationtool6>> of type <<String>> */
			inputParameter = new InputParam();
			inputParameter.setName("CaldaRix Automation Tool");
			inputParameter.setVariableName("dbmaestroautomationtool");
			inputParameter.setType(VarType.String);
			inputParameter.setValue(dbmaestroautomationtool6);
			inputParameters.add(inputParameter);

			}
		    return inputParameters;
		}

			
						/**
						 * Filter values come from the output fields at first build; execute builds
						 * the action before running the command, so a first run stores whatever
						 * those fields held beforehand.
						 */
						private List<OutputParam> getOutput() {
		    if (outputParameters == null) {
		        outputParameters = new ArrayList<>();
			OutputParam outputParameter = null;

			/* output pin <<executionoutput1>> of type <<String>> */
			outputParameter = new OutputParam();
			outputParameter.setName("Execution Output");
			outputParameter.setVariableName("executionoutput");
			outputParameter.setType(VarType.String);
			outputParameter.setFilterType(FilterType.REGEX);
			outputParameter.setFilterValue(executionoutput1);
			outputParameters.add(outputParameter);

				
			/* output pin <<erroroutput2>> of type <<String>> */
			outputParameter = new OutputParam();
			outputParameter.setName("Error Output");
			outputParameter.setVariableName("erroroutput");
			outputParameter.setType(VarType.String);
			outputParameter.setFilterType(FilterType.REGEX);
			outputParameter.setFilterValue(erroroutput2);
			outputParameters.add(outputParameter);

				
			/* output pin <<exitcode3>> of type <<Integer>> */
			outputParameter = new OutputParam();
			outputParameter.setName("Exit Code");
			outputParameter.setVariableName("exitcode");
			outputParameter.setType(VarType.Integer);
			outputParameter.setFilterType(FilterType.REGEX);
            // A null exit code leaves the filter value unset rather than storing the text "null".
            if (exitcode3 != null) {
                outputParameter.setFilterValue(exitcode3.toString());
            }
			outputParameters.add(outputParameter);

			}
		    return outputParameters;
		}

	// Exit code 1; getActionResult checks it as well.
	private List<ErrorCondition> getErrorConditions() {
	    // Holds one condition: Exit Code equals "1" fails with "Error occured". The parameter name
	    // must match the output name "Exit Code" set in getOutput.
	    List<ErrorCondition> errorConditionsList = new ArrayList<>();
	    ErrorCondition errorCondition = new ErrorCondition();
	    errorCondition.setMessage("Error occured");
	    errorCondition.setParameter("Exit Code");
	    errorCondition.setValue("1");
	    errorCondition.setOperation(Operations.EQUALS);
	    errorConditionsList.add(errorCondition);
	    return errorConditionsList;
	}

	/**
	 * Returns exactly two commands, one for Windows and one for Linux, built from the same
	 * template and each with a timeout of 30 and waiting for the process to finish.
	 */
	private List<CliCommand> getCliCommands() {
	    List<CliCommand> commandList = new ArrayList<>();
	    CliCommand command = null;

	    /* windows command */

			command = new CliCommand();
			command.setOsType(OS.WINDOWS);
			// The ${...} placeholders are filled from the input parameter names; the template
			// itself adds no quotes around values, and the command runs in %TEMP%.
			command.setCommand("java -jar ${CaldaRix Automation Tool} -Deploy -Pipeline ${Pipeline} -FromEnvironment ${From Environment Name} -NewLabelName ${New Label Name} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");			command.setExecDir("%TEMP%");
			Script script = new Script();

// The batch wrapper strips the quotes from each argument (%%~x), stores it in argVec, rebuilds the
// line with every argument quoted, echoes it and runs it; the arguments java -jar tool.jar become
// "java" "-jar" "tool.jar".
script.setContent("@echo off\nsetlocal enabledelayedexpansion\n\nset argCount=0\nfor %%x in (%*) do (\n   set /A argCount+=1\n   set \"argVec[!argCount!]=%%~x\"\n)\n\n\nSET myvar=\nfor /L %%i in (1,1,%argCount%) do (\n    SET myvar=!myvar! \"!argVec[%%i]!\"\n)\n\n\necho Executing command : %myvar%\n%myvar%");
// Fixed script file name, with overwriting of output disabled for the script.
script.setName("Deploy1456056240822.bat");
script.setExecDir("");
script.setTimeout(30);
script.setOverwriteOutput(false);
script.setWaitForProcess(false);
command.setScript(script);
			command.setWaitForProcessToFinish(true);
			command.setOverwriteOutput(false);
			command.setTimeout(30);
			commandList.add(command);
				
			
	    /* linux command */

			command = new CliCommand();
			command.setOsType(OS.LINUX);
			// Unlike the Windows command, no script wrapper is attached here, and the command runs
			// in /tmp/.
			command.setCommand("java -jar ${CaldaRix Automation Tool} -Deploy -Pipeline ${Pipeline} -FromEnvironment ${From Environment Name} -NewLabelName ${New Label Name} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");			command.setExecDir("/tmp/");
			command.setWaitForProcessToFinish(true);
			command.setOverwriteOutput(false);
			command.setTimeout(30);
			commandList.add(command);
				
		    return commandList;
	}

	/**
	 * The calls must stay in this order: getInput at setInputParamList fills inputParameters
	 * before the success message below reads that field.
	 */
	private CLIAction getCLIAction() {

		final CLIAction action = new CLIAction();
			action.setShellType(Shell.DEFAULT_OS);

		action.setCliCommands(getCliCommands());
		action.setInputParamList(getInput());
		action.setOutputParamList(getOutput());
		action.setName("Deploy");
		action.setDescription("Deploy Command");		action.setCategory("");
        // The success message goes through the same input-parameter replacement as the error
        // message in getActionResult.
        action.setSuccessMessage(ReplacementsHelper.replaceInputParameters("Execution succeeded", inputParameters, null,  false));
		action.setErrorCondition(getErrorConditions());
		return action;

	}
}
