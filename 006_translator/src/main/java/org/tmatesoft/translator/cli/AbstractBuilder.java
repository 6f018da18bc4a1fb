/*
 * Supplies shared state and helpers for fluent builders that act on one repository configurator:
 * an optional key file, the license loaded from it, an attempt count, and the command line that is
 * echoed in permission errors. Console, working directory and settings are not stored here; each
 * call reads them from the configurator. Each setter except setAttempts returns self(), so a chain
 * that starts on a subclass keeps the subclass type. resolveKey must run before getRegistrationKey
 * can return a license read from the key file.
 */
package org.tmatesoft.translator.cli;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.license.LicenseException;
import org.tmatesoft.translator.license.License;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.OsType;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

public abstract class AbstractBuilder<T extends AbstractBuilder<?>> {

	private final AbstractRepositoryConfigurator context;


	private File keyFile;


	private License registrationKey;


	private int attempts;


	private CommandLine process;

	public AbstractBuilder(@NotNull AbstractRepositoryConfigurator context)
	{
		this.context = context;
		// Starts at -1 until setAttempts is called; the shown code only stores and returns the
		// value.
		attempts = -1;
	}

	public int getAttempts()
	{
		return attempts;
	}

	/**
	 * Returns AbstractBuilder<T> rather than T, so a chain continued after this call sees only the
	 * base type.
	 */
	public AbstractBuilder<T> setAttempts(int attempts)
	{
		this.attempts = attempts;
		return this;
	}

	/**
	 * Must return this, typed as the subclass, because every fluent setter returns its result.
	 */
	protected abstract T self();

	@NotNull
	public AbstractRepositoryConfigurator getContext()
	{
		return context;
	}

	@NotNull
	public Config2 getConsole()
	{
		return context.getContext();
	}

	@NotNull
	public File getWorkingDir()
	{
		return context.getDirectory();
	}

	@NotNull
	public RepositoryInfo getSettings()
	{
		return context.getSettings();
	}

	public File getKeyFile()
	{
		return keyFile;
	}

	public T setKeyFile(File keyFile)
	{
		this.keyFile = keyFile;
		return self();
	}

	public License getRegistrationKey()
	{
		return registrationKey;
	}

	public T setRegistrationKey(License registrationKey)
	{
		this.registrationKey = registrationKey;
		return self();
	}

	public CommandLine getProcess()
	{
		return process;
	}

	public T setProcess(CommandLine process)
	{
		this.process = process;
		return self();
	}

	/**
	 * Does nothing when no key file is set, so a license given through setRegistrationKey stays in
	 * place. A load failure is wrapped with the file path. A null license and a license with null
	 * key data both give the same "Invalid registration key" error. The stored key is replaced
	 * only after all three checks pass.
	 */
	protected T resolveKey() throws TranslatorException
	{
		if (getKeyFile() != null)
		{
			License registrationKey;
			try
			{
				registrationKey = License.load(getKeyFile());
			}
			catch (LicenseException e)
			{
				throw FormattedException.wrap(e, "Failed to read a registration key from '%s'.", getKeyFile());
			}
			if (registrationKey == null)
			{
				throw FormattedException.create("Invalid registration key at '%s'.", getKeyFile());
			}
			if (registrationKey.getKeyData() == null)
			{
				throw FormattedException.create("Invalid registration key at '%s'.", getKeyFile());
			}
			setRegistrationKey(registrationKey);
		}

		return self();
	}

	/**
	 * For example, with no key file and no process the message is "Not enough permissions to
	 * process a registration key;" followed by "Please retry as system administrator.". On a
	 * non-Windows host with a process, the hint becomes "Type `sudo <script> <process>`", using
	 * the script name and the command line's string form. The verb is taken from getCommand().
	 */
	protected TranslatorException createPermissionError()
	{
		String keyName;
		if (getKeyFile() == null)
		{
			keyName = "a registration key";
		}
		else
		{
			keyName = "a registration key '" + getKeyFile() + "'";
		}

		String adminHint;
		if (getProcess() == null || getConsole().getOsType() == OsType.WINDOWS)
		{
			adminHint = String.format("Please retry as system administrator.");
		}
		else
		{
			adminHint = String.format("Type `sudo %s %s`", Version.getInstance().getScriptName(), getProcess());
		}

		String processName = getProcess() == null ? "process" : getProcess().getCommand();
		return FormattedException.create("Not enough permissions to %s %s;\n%s", processName, keyName, adminHint);
	}
}
