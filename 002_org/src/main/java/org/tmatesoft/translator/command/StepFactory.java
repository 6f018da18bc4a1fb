/*
 * Builds help Steps that all share one CommandDispatcher. A Step can come from already-parsed
 * arguments, or from a command line made here of "help" plus an optional command name.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.CommandContext;
import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.CommandExecution;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.CommandDispatcher;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.util.TranslatorException;

public class StepFactory extends ProcessFactory {

	private final CommandDispatcher registry;

	StepFactory(CommandDispatcher aRegistry) {
		super(Step.DEFINITION, StepArguments.class, Step.class);
		registry = aRegistry;
	}

	public Step createStep(TaskContext aContext, StepArguments aArgs) {
        return new Step(aContext, aArgs, registry);
	}

	/**
	 * A null command name adds no argument, so the Step prints the plain command list. If parsing
	 * the built command line fails, the error is logged and null is returned, so callers must
	 * handle null.
	 */
	public Step createStep(TaskContext aContext, String aCmd) {
		CommandLineBuilder builder = new CommandLineBuilder();
		builder.setCommand(Step.DEFINITION.getName());
		if (aCmd != null) {
			builder.addArgument(aCmd);
		}
		CommandLine cl = builder.build();
		try {
			StepArguments args = new StepArguments(cl);
			return new Step(aContext, args, registry);
		} catch (TranslatorException e) {
			Log.getInstance().logException(e);
			return null;
		}
	}

	@Override
	public CommandExecution createExecutor(CommandContext aContext, CommandDescriptor aArgs) {
		// The casts require a TaskContext and StepArguments. Any other types cause a
		// ClassCastException.
		return createStep((TaskContext) aContext, (StepArguments) aArgs);
	}
}
