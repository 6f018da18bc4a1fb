/*
 * Parses and validates the apply-patch command line. The option constants are matched against the
 * command's definition. configure checks the arguments after parsing, and typed getters turn raw
 * option strings into files, revisions, refs and repository locations. json, keep and
 * keep-conflicts are read as presence flags with hasOption; the other options are read as values.
 */
package org.tmatesoft.translator.cli;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;
import java.util.List;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.CommandParser;

public class ApplyPatchOptions extends CommandParser implements ArgumentSource
{

	public static final CommandOption svnRoot = CommandOption.create("svn-root", null, true);


	public static final CommandOption svnPatch = CommandOption.create("svn-patch", null, true);


	public static final CommandOption ref = CommandOption.create("ref", null, true);


	public static final CommandOption json = CommandOption.create("json", null, false);


	public static final CommandOption message = CommandOption.create("message", "m", true);


	public static final CommandOption author = CommandOption.create("author", null, true);


	public static final CommandOption excludePath = CommandOption.create("exclude-path", null, true);


	public static final CommandOption revision = CommandOption.create("revision", "r", true);


	public static final CommandOption revisionsFile = CommandOption.create("revisions-file", null, true);


	public static final CommandOption keep = CommandOption.create("keep", "k", false);


	public static final CommandOption keepConflicts = CommandOption.create("keep-conflicts", null, false);

	public ApplyPatchOptions(@NotNull CommandLine arguments) throws TranslatorException
	{
		super(arguments);
	}

	@Override
	@NotNull
	protected CommandOption lookupOption(@NotNull String longName, boolean required)
	{
		// Only options registered in ApplyPatchCommand.factory can be looked up, so the definition
		// and these constants have to stay in step.
		return findOption(longName, required, ApplyPatchCommand.factory.getOptions());
	}

	@Override
	@SneakyThrows
	protected void configure()
	{
		// At most one positional argument is allowed: the repository or shared daemon path.
		List<String> arguments = getArgumentList();
		if (arguments.size() > 1)
		{
			throw UsageException.create(
					"Too many arguments, only an optional repository path is expected as argument.");
		}

		if (getSvnPatch() == null)
		{
			throw UsageException.create("'%s' option is required.", svnPatch.getName());
		}

		// SVNRevision.parse returns UNDEFINED when the text cannot be parsed.
		if (getRevision() == SVNRevision.UNDEFINED)
		{
			throw UsageException.create("Cannot parse revision specified: %s.", getValue(revision));
		}

		// Example: "-r 42" passes and "-r HEAD" passes, but "-r PREV" parses to a keyword whose
		// number is -1 and is rejected here.
		if (getRevision() != SVNRevision.BASE &&
				getRevision() != SVNRevision.HEAD &&
				!SVNRevision.isValidRevisionNumber(getRevision().getNumber()))
		{
			throw UsageException.create("Revision can be %s, %s, or a number.", SVNRevision.BASE, SVNRevision.HEAD);
		}

		// getRef throws for a name that is not a full ref, so this branch handles only an absent
		// --ref.
		if (getRef() == null)
		{
			throw UsageException.create("'%s' option is required.", ref.getName());
		}

		if (getRevisionsFile() != null)
		{
			if (arguments.size() > 0)
			{
				throw UsageException.create("Repository or shared daemon path cannot be " +
						"specified with '%s' option\nbecause the paths are already contained in the revisions file.", revisionsFile.getName());
			}

			// hasOption is checked instead of getRevision because getRevision returns BASE when
			// the option is absent.
			if (hasOption(ApplyPatchOptions.revision))
			{
				throw UsageException.create("'%s' option cannot be specified with '%s'\n" +
						"because the revisions are already contained in the revisions file.", ApplyPatchOptions.revision.getName(), ApplyPatchOptions.revisionsFile.getName());
			}
		}
	}

	@Override
	@Nullable
	public File getRepositoryPath()
	{
		List<String> arguments = getArgumentList();
		// Returns null with no positional argument, which makes the command target every
		// registered repository.
		return arguments.size() >= 1 ? new File(arguments.get(0)) : null;
	}

	/**
	 * A PatternException from parsing the URL becomes a usage error that names the given value.
	 */
	@Nullable
	@SneakyThrows
	public RepositoryLocation getSvnRoot()
	{
		String url = null;
		try
		{
			url = getValue(svnRoot);
			return url != null ? RepositoryLocation.fromDecodedString(url) : null;
		}
		catch (PatternException e)
		{
			throw UsageException.create("Cannot parse SVN repository root specified: %s.", url);
		}
	}

	@Nullable
	public File getSvnPatch()
	{
		String patch = getValue(svnPatch);
		return patch == null ? null : new File(patch);
	}

	@Nullable
	@SneakyThrows
	public Ref2 getRef()
	{
		String name = getValue(ref);
		if (name == null)
		{
			return null;
		}

		// Only full ref names pass; a short name such as "main" is rejected.
		if (!Ref2.isFullRef(name))
		{
			throw FormattedException.create("Invalid reference name: '%s'", name);
		}

		return Ref2.fromName(name);
	}

	public boolean isJson()
	{
		return hasOption(json);
	}

	@Nullable
	public String getMessage()
	{
		return getValue(message);
	}

	@Nullable
	public String getAuthor()
	{
		return getValue(author);
	}

	@NotNull
	public List<String> getExcludePaths()
	{
		// Reads every occurrence of --exclude-path.
		return getValues(excludePath);
	}

	@NotNull
	public SVNRevision getRevision()
	{
		String revisionString = getValue(revision);
		if (revisionString == null)
		{
			// An omitted --revision means BASE.
			return SVNRevision.BASE;
		}

		return SVNRevision.parse(revisionString);
	}

	@Nullable
	public File getRevisionsFile()
	{
		String path = getValue(revisionsFile);
		if (path == null)
		{
			return null;
		}

		return new File(path);
	}

	public boolean isKeep()
	{
		return hasOption(keep);
	}

	public boolean isKeepConflicts()
	{
		return hasOption(keepConflicts);
	}
}
