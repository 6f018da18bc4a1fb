/*
 * Builds a command's argument object and its executor by reflection from two classes given at
 * creation, and matches the command name it is registered under. createCommand passes the shell
 * input to the arguments class, and createExecutor passes the context and that descriptor to the
 * command class. Reflection failures become TranslatorExceptions, while a TranslatorException
 * thrown by a constructor itself passes through unchanged.
 */
package org.tmatesoft.translator.process;

import java.lang.reflect.InvocationTargetException;

import org.tmatesoft.translator.util.TranslatorException;

public class ProcessFactory implements CommandRegistry2 {

    /**
     * The Command returned by getDefinition, whose name accepts compares against.
     */
    private final Command owner;
    private final Class argumentsClass;
    private final Class commandClass;

    public static ProcessFactory create(Command owner, Class argumentsClass, Class commandClass) {
        return new ProcessFactory(owner, argumentsClass, commandClass);
    }

    protected ProcessFactory(Command owner, Class argumentsClass, Class commandClass) {
        this.owner = owner;
        this.argumentsClass = argumentsClass;
        this.commandClass = commandClass;
    }

    @Override
    public Command getDefinition() {
        return owner;
    }

    @Override
    public boolean accepts(String command) {
        // An owner with a null name accepts only a null command; names compare case-sensitively.
        String name = owner.getName();
        if (name == null) {
            return command == null;
        }
        return name.equals(command);
    }

    @Override
    public CommandDescriptor createCommand(CommandLineInput shellInput) throws TranslatorException {
        try {
            // argumentsClass needs a public constructor whose single parameter is exactly
            // CommandLineInput.
            return (CommandDescriptor) argumentsClass.getConstructor(new Class[]{CommandLineInput.class}).
                    newInstance(new Object[]{shellInput});
        } catch (NoSuchMethodException e) {
            throw TranslatorException.translate(e, "Invalid constructor for class %s", argumentsClass.getName());
        } catch (InvocationTargetException e) {
            Throwable targetException = e.getTargetException();
            // A TranslatorException thrown inside the constructor is rethrown unchanged, so its
            // own message reaches the caller instead of a wrapped one.
            if (targetException instanceof TranslatorException) {
                throw (TranslatorException) targetException;
            }
            throw TranslatorException.translate(e, "Failed to parse arguments: %s", e.getMessage());
        } catch (InstantiationException e) {
            throw TranslatorException.translate(e, "Failed to parse arguments: failed to instantiate class '%s'", argumentsClass.getName());
        } catch (IllegalAccessException e) {
            throw TranslatorException.translate(e, "Failed to parse arguments: illegal access to class '%s'", argumentsClass.getName());
        }

    }

    @Override
    public CommandExecution createExecutor(CommandContext context, CommandDescriptor command) throws TranslatorException {
        try {
            // getConstructor matches parameter types exactly, so commandClass must declare a
            // public constructor typed with the runtime classes of context and command; e.g. with
            // a DaemonConfig context, a constructor taking the CommandContext interface is not
            // found and the call fails as an invalid constructor.
            return (CommandExecution) commandClass.getConstructor(new Class[]{context.getClass(), command.getClass()}).
                    newInstance(new Object[]{context, command});
        } catch (NoSuchMethodException e) {
            throw TranslatorException.translate(e, "Invalid constructor for class %s", commandClass.getName());
        } catch (InvocationTargetException e) {
            Throwable targetException = e.getTargetException();
            if (targetException instanceof TranslatorException) {
                throw (TranslatorException) targetException;
            }
            // Other constructor failures are wrapped with the command name taken from the
            // descriptor.
            throw TranslatorException.translate(e, "Failed to instantiate command %s", command.commandName());
        } catch (InstantiationException e) {
            throw TranslatorException.translate(e, "Failed to instantiate command %s", command.commandName());
        } catch (IllegalAccessException e) {
            throw TranslatorException.translate(e, "Failed to instantiate command %s", command.commandName());
        }
    }
}
