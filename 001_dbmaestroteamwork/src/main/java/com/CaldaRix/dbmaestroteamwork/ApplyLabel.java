/*
 * Runs an external Java tool with an ApplyLabel command as a platform action, passing it the
 * pipeline, environment, label name and description, server and database type, then maps the
 * tool's results back to output parameters. execute builds a CLIAction through getCLIAction, which
 * gathers the Windows and Linux command templates, the cached input and output parameter lists and
 * one error condition; the helper turns this into a concrete CliCommand and runs it.
 * populateOutputParameters then copies standard output, standard error and exit code into fields,
 * and getActionResult turns an exit code of 1 into a failed result. getInput fills
 * inputParameters, which getCLIAction and getActionResult both read.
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
    name = "Apply Label", 
    description = "Apply Label Command", 
    category = "CaldaRix TeamWork.Advanced Commands") 
public class ApplyLabel extends Action {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(ApplyLabel.class);

	private static final String SCAPE_CHAR = "\\";

	/**
	 * Null until getInput first runs, then reused on every later call, so setter calls made after
	 * the first build do not change the values handed to the command; getActionResult also reads
	 * it for message replacement.
	 */
	private List<InputParam> inputParameters = null;
	/**
	 * Built once by getOutput and then reused, like inputParameters.
	 */
	private List<OutputParam> outputParameters = null;

	enum DatabaseType {

		Oracle("Oracle"),
		SQL("SQL");

		private String value;

		DatabaseType(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

    @ParameterDescriptor(name = "Pipeline", description = "Pipeline name", out = false, in = true, nullable = false, order = 10, defaultValueAsString = "")
    private String pipeline1;
    @ParameterDescriptor(name = "Environment", description = "Environment name", out = false, in = true, nullable = false, order = 20, defaultValueAsString = "")
    private String environment2;
    @ParameterDescriptor(name = "Label Name", description = "New label name", out = false, in = true, nullable = false, order = 30, defaultValueAsString = "")
    private String labelname3;
    @ParameterDescriptor(name = "Label Description", description = "New label description", out = false, in = true, nullable = false, order = 40, defaultValueAsString = "")
    private String labeldescription4;
    @ParameterDescriptor(name = "CaldaRix TeamWork Server", description = "Hostname or address of TeamWork server", out = false, in = true, nullable = false, order = 50, defaultValueAsString = "")
    private String dbmaestroteamworkserver5;

    /**
     * toString returns the same text as the constant name, and getInput passes that text as the
     * DBMS Type selection value, so SQL becomes "SQL" in the -db argument.
     */
    enum dbmstype6Type {

        Oracle("Oracle"),
        SQL("SQL");

        private String value;

        dbmstype6Type(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    @ParameterDescriptor(name = "DBMS Type", description = "Database type: Oracle/SQL", out = false, in = true, nullable = false, order = 60, defaultValueAsString = "")
    private dbmstype6Type dbmstype6;
    @ParameterDescriptor(name = "CaldaRix Automation Tool", description = "Full path to CaldaRix Automation Tool including filename and extension", out = false, in = true, nullable = false, order = 70, defaultValueAsString = "")
    private String dbmaestroautomationtool7;

    /**
     * The three output fields are written only by populateOutputParameters after the command runs;
     * each keeps its previous value when its stream is empty, its exit code is missing or the
     * whole result is null or empty.
     */
    @ParameterDescriptor(name = "Execution Output", description = "This output parameter holds the standard output of the command execution.", out = true, in = false)
	private String executionoutput1;
	@ParameterDescriptor(name = "Error Output", description = "This output parameter holds the standard error output of the command execution.", out = true, in = false)
	private String erroroutput2;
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

    @Override
    public ActionResult execute() {

		// Declared outside the try block because getActionResult still needs the action after the
		// command has finished.
		CLIAction action;
		ExecutionResult exResult;
		try {
			action = getCLIAction();
			// The helper derives the concrete command and its working directory from the action's
			// templates and input parameters.
			CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(action);
			log.debug("Command to execute  : "+cliCommand.getCommand());
			log.debug("Execution directory : "+cliCommand.getExecDir());			
			exResult = CommandLineExecutorHelper.executeCommand(cliCommand);
			log.debug("Execution result: "+exResult.getStandardOutput());
		} catch (Exception e) {
			log.error("Action execution failed.", e);
			return new ActionResult(false, e.toString());
		}
		
		// Must run before getActionResult, which decides success from exitcode3 as set here.
		populateOutputParameters(exResult);

		return getActionResult(action);
	}

	private void populateOutputParameters(ExecutionResult exResult) {
		String res = null;
		
		// A null or empty result skips all three outputs, so they keep whatever values they held
		// before.
		if (exResult == null) return;
		
		if (exResult.isEmpty()) {
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}
		
		Matcher myMatcher = null;
		
		// Populate output parameter Execution Output		
		if (StringUtils.isNotEmpty(exResult.getStandardOutput())) {
			res = exResult.getStandardOutput();
			try {
				// The pattern matches any character, newlines included, and is greedy, so find()
				// at position 0 takes the whole string: output "Label applied\nDone" is stored
				// unchanged. A star pattern always matches on non-null input, so the null branch
				// and String.valueOf's "null" text are not reached here.
				myMatcher = Pattern.compile("[\\s\\S]*").matcher(res);
				res = (myMatcher.find()) ? myMatcher.group() : null ;				
				this.executionoutput1 = String.valueOf(res);
			} catch (PatternSyntaxException e) {
				log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);				
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Execution Output", e);
			}
		}

		// Populate output parameter Error Output		
		if (StringUtils.isNotEmpty(exResult.getStandardError())) {
			res = exResult.getStandardError();
			try {
				// Same whole-string match as for standard output, applied to standard error.
				myMatcher = Pattern.compile("[\\s\\S]*").matcher(res);
				res = (myMatcher.find()) ? myMatcher.group() : null ;				
				this.erroroutput2 = String.valueOf(res);
			} catch (PatternSyntaxException e) {
				log.error("Caught exception during populating output parameter: Error Output. Bad pattern", e);				
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Error Output", e);
			}
		}
		
		// Populate output parameter Exit Code
		if (exResult.getExitCode() != null) {
			this.exitcode3 = exResult.getExitCode();
		}
	}

	/**
	 * Starts from a success result carrying the action's success message and replaces it with a
	 * failure when the error check adds text. A null action fails at once.
	 */
	private ActionResult getActionResult(CLIAction action) {
		if (action == null)
			return new ActionResult(false, "Action is null");
		ActionResult actionResult = new ActionResult(true, action.getSuccessMessage());
		StringBuilder sb = new StringBuilder();
		
		// Only an exit code equal to "1" triggers the failure text; with exit code 1 the message
		// becomes "Error occured<br/>", while 0 or 2 leaves the builder empty and the success
		// result stands.
		if (ErrorHelper.testErrorCondition(this.exitcode3,Operations.EQUALS,"1"))
		{
			sb.append(ReplacementsHelper.
					replaceInputParameters("Error occured", inputParameters)).
					append("<br/>");
		}		
		
		String msg = sb.toString();
		// Any appended text, even a single check's message, turns the result into a failure
		// carrying that text.
		if (!StringUtils.isEmpty(msg)) {
			actionResult = new ActionResult(false, msg);
		}
		return actionResult;
	}

	/**
	 * Builds the seven input parameters from the annotated fields in declaration order. The names
	 * set here are the ones the ${...} placeholders in getCliCommands refer to, so renaming one
	 * needs the same change in both command templates.
	 */
	private List<InputParam> getInput() {
		if (inputParameters == null) {
			inputParameters = new ArrayList<InputParam>();
			InputParam inParam = null;
			
			inParam = new InputParam();
			inParam.setName("Pipeline");
			inParam.setVariableName("pipeline");
			inParam.setType(VarType.String);
			inParam.setValue(pipeline1);
			inputParameters.add(inParam);

			inParam = new InputParam();
			inParam.setName("Environment");
			inParam.setVariableName("environment");
			inParam.setType(VarType.String);
			inParam.setValue(environment2);
			inputParameters.add(inParam);

			inParam = new InputParam();
			inParam.setName("Label Name");
			inParam.setVariableName("labelname");
			inParam.setType(VarType.String);
			inParam.setValue(labelname3);
			inputParameters.add(inParam);

			inParam = new InputParam();
			inParam.setName("Label Description");
			inParam.setVariableName("labeldescription");
			inParam.setType(VarType.String);
			inParam.setValue(labeldescription4);
			inputParameters.add(inParam);

            inParam = new InputParam();
            inParam.setName("CaldaRix TeamWork Server");
            inParam.setVariableName("dbmaestroteamworkserver");
            inParam.setType(VarType.String);
            inParam.setValue(dbmaestroteamworkserver5);
            inputParameters.add(inParam);

            inParam = new InputParam();
            inParam.setName("DBMS Type");
            inParam.setVariableName("dbmstype");
            inParam.setType(VarType.Selection);
            // A null selection leaves the value unset instead of calling toString on null.
            if (null != dbmstype6) {
                inParam.setValue(dbmstype6.toString());
            }
            inputParameters.add(inParam);
            inParam = new InputParam();
            inParam.setName("CaldaRix Automation Tool");
            inParam.setVariableName("dbmaestroautomationtool");
            inParam.setType(VarType.String);
            inParam.setValue(dbmaestroautomationtool7);
            inputParameters.add(inParam);
		}
		return inputParameters;
	}

	/**
	 * Builds the three output parameter descriptions with regex filters. The list is built inside
	 * getCLIAction before the command runs and is then cached, so its filter values come from the
	 * fields as they stand at that first build.
	 */
	private List<OutputParam> getOutput() {
		if (outputParameters == null) {
			outputParameters = new ArrayList<OutputParam>();
			OutputParam outParam = null;

			// Create output parameter Execution Output
			outParam = new OutputParam();
			outParam.setName("Execution Output");
			outParam.setVariableName("executionoutput");
			outParam.setType(VarType.String);
			outParam.setFilterType(FilterType.REGEX);
			outParam.setFilterValue(this.executionoutput1);
			outputParameters.add(outParam);

			// Create output parameter Error Output
			outParam = new OutputParam();
			outParam.setName("Error Output");
			outParam.setVariableName("erroroutput");
			outParam.setType(VarType.String);
			outParam.setFilterType(FilterType.REGEX);
			outParam.setFilterValue(this.erroroutput2);
			outputParameters.add(outParam);

			// Create output parameter Exit Code
			outParam = new OutputParam();
			outParam.setName("Exit Code");
			outParam.setVariableName("exitcode");
			outParam.setType(VarType.Integer);
			outParam.setFilterType(FilterType.REGEX);
			// The Integer exit code is turned into text only when set; otherwise the filter value
			// stays unset.
			if (this.exitcode3 != null) {
				outParam.setFilterValue(this.exitcode3.toString());
			}
			outputParameters.add(outParam);
		}

		return outputParameters;
	}

	/**
	 * Returns a fresh list on each call with one condition: parameter Exit Code equal to "1", the
	 * same test getActionResult applies directly.
	 */
	private List<ErrorCondition> getErrorConditions() {
		ErrorCondition errCnd = null;
		List<ErrorCondition> errConditions = new ArrayList<ErrorCondition>();
		
		// Exit Code equals 1; getActionResult checks the exit code as well
		errCnd = new ErrorCondition();
		errCnd.setMessage("Error occured");
		errCnd.setParameter("Exit Code");
		errCnd.setValue("1");
		errCnd.setOperation(Operations.EQUALS);
		errConditions.add(errCnd);

		return errConditions;
	}

	private List<CliCommand> getCliCommands() {
		List<CliCommand> cliCommands = new ArrayList<CliCommand>();
		CliCommand win = null;
		CliCommand lin = null;
		
		// Create Windows command
		win = new CliCommand();
		win.setOsType(OS.WINDOWS);
		// The first argument is the tool's full path; each ${Name} placeholder uses a display name
		// set in getInput, e.g. ${Label Name} takes the value of labelname3.
		win.setCommand("java -jar ${CaldaRix Automation Tool} -ApplyLabel -Pipeline ${Pipeline} -Environment ${Environment} -LabelName ${Label Name} -LabelDescription ${Label Description} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");
		// %TEMP% is a Windows environment variable expanded at run time; the Linux command uses
		// /tmp/ instead.
		win.setExecDir("%TEMP%");
		// Waiting for the process is what lets the exit code and both output streams be collected
		// afterwards.
		win.setWaitForProcessToFinish(true);
		win.setOverwriteOutput(false);
		win.setTimeout(30);
		cliCommands.add(win);

		// Create Linux command
		lin = new CliCommand();
		lin.setOsType(OS.LINUX);
		lin.setCommand("java -jar ${CaldaRix Automation Tool} -ApplyLabel -Pipeline ${Pipeline} -Environment ${Environment} -LabelName ${Label Name} -LabelDescription ${Label Description} -twServer ${CaldaRix TeamWork Server} -db ${DBMS Type}");
		lin.setExecDir("/tmp/");
		lin.setWaitForProcessToFinish(true);
		lin.setOverwriteOutput(false);
		lin.setTimeout(30);
		cliCommands.add(lin);

		return cliCommands;
	}

	/**
	 * Assembles everything the helper needs to build and run the command. getInput must run before
	 * setSuccessMessage, because that call reads the inputParameters field directly and the field
	 * is null until getInput fills it.
	 */
	private CLIAction getCLIAction() {
		CLIAction action = new CLIAction();

		// DEFAULT_OS leaves the choice of shell to the platform rather than fixing one here.
		action.setShellType(Shell.DEFAULT_OS);
		action.setCliCommands(getCliCommands());
		action.setInputParamList(getInput());
		action.setOutputParamList(getOutput());
		action.setName("Apply Label");
		action.setDescription("Apply Label Command");
		action.setCategory("Advanced Commands");
		action.setSuccessMessage(ReplacementsHelper.replaceInputParameters("Execution succeeded", inputParameters, null, false));
		action.setErrorCondition(getErrorConditions());
		return action;
	}
}
