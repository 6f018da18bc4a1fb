package org.tmatesoft.translator.cli;

import com.miratra.svngitkit.core.c.U;
import com.miratra.svngitkit.core.c.X;
import com.miratra.svngitkit.core.c.au;

import java.io.File;
import java.util.List;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandOptions;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.ErrorFactory;
import org.tmatesoft.translator.util.ErrorFactory2;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Options for apply-patch. At most one positional argument is accepted, the repository or shared
 * daemon path.
 */
public class ApplyPatchOptions extends CommandOptions implements RepositoryPathProvider
{

	public static final Option svnRoot = Option.create("svn-root", null, true);


	public static final Option svnPatch = Option.create("svn-patch", null, true);


	public static final Option ref = Option.create("ref", null, true);


	public static final Option json = Option.create("json", null, false);


	public static final Option message = Option.create("message", "m", true);


	public static final Option author = Option.create("author", null, true);


	public static final Option excludePath = Option.create("exclude-path", null, true);


	public static final Option revision = Option.create("revision", "r", true);


	public static final Option revisionsFile = Option.create("revisions-file", null, true);


	public static final Option keep = Option.create("keep", "k", false);


	public static final Option keepConflicts = Option.create("keep-conflicts", null, false);

	public ApplyPatchOptions(@NotNull CommandLine arguments) throws TranslatorException
	{
		super(arguments);
	}

	@Override
	@NotNull
	protected Option findOption(@NotNull String longName, boolean required)
	{
		return findOption(longName, required, ApplyPatchCommand.factory.getOptions());
	}

	/**
	 * --svn-patch and --ref are always required. The revision must be BASE, HEAD or a valid
	 * number. A revisions file excludes both a path argument and --revision.
	 */
	@Override
	@SneakyThrows
	protected void validate()
	{
		List<String> arguments = getArguments();
		if (arguments.size() > 1)
		{
			throw ErrorFactory.argumentError(
					"Too many arguments, only an optional repository path is expected as argument.");
		}

		if (getSvnPatch() == null)
		{
			throw ErrorFactory.argumentError("'%s' option is required.", svnPatch.getName());
		}

		// SVNRevision.parse yields UNDEFINED for text it can't parse.
		if (getRevision() == SVNRevision.UNDEFINED)
		{
			throw ErrorFactory.argumentError("Cannot parse revision specified: %s.", getValue(revision));
		}

		if (getRevision() != SVNRevision.BASE &&
				getRevision() != SVNRevision.HEAD &&
				!SVNRevision.isValidRevisionNumber(getRevision().getNumber()))
		{
			throw ErrorFactory.argumentError("Revision can be %s, %s, or a number.", SVNRevision.BASE, SVNRevision.HEAD);
		}

		if (getRef() == null)
		{
			throw ErrorFactory.argumentError("'%s' option is required.", ref.getName());
		}

		if (getRevisionsFile() != null)
		{
			if (arguments.size() > 0)
			{
				throw ErrorFactory.argumentError("Repository or shared daemon path cannot be " +
						"specified with '%s' option\nbecause the paths are already contained in the revisions file.", revisionsFile.getName());
			}

			if (hasOption(ApplyPatchOptions.revision))
			{
				throw ErrorFactory.argumentError("'%s' option cannot be specified with '%s'\n" +
						"because the revisions are already contained in the revisions file.", ApplyPatchOptions.revision.getName(), ApplyPatchOptions.revisionsFile.getName());
			}
		}
	}

	@Override
	@Nullable
	public File getRepositoryPath()
	{
		List<String> arguments = getArguments();
		return arguments.size() >= 1 ? new File(arguments.get(0)) : null;
	}

	/**
	 * Returns null when the option is absent. A URL that can't be parsed becomes an argument
	 * error.
	 */
	@Nullable
	@SneakyThrows
	public au getSvnRoot()
	{
		String url = null;
		try
		{
			url = getValue(svnRoot);
			return url != null ? au.b(url) : null;
		}
		catch (com.miratra.svngitkit.core.b.k e)
		{
			throw ErrorFactory.argumentError("Cannot parse SVN repository root specified: %s.", url);
		}
	}

	@Nullable
	public File getSvnPatch()
	{
		String patch = getValue(svnPatch);
		return patch == null ? null : new File(patch);
	}

	/**
	 * Returns null when the option is absent. A name that fails the X.d check raises an error.
	 */
	@Nullable
	@SneakyThrows
	public U getRef()
	{
		String name = getValue(ref);
		if (name == null)
		{
			return null;
		}

		if (!X.d(name))
		{
			throw ErrorFactory2.error("Invalid reference name: '%s'", name);
		}

		return U.b(name);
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
		return getValues(excludePath);
	}

	/**
	 * BASE is the default when --revision is not given.
	 */
	@NotNull
	public SVNRevision getRevision()
	{
		String revisionString = getValue(revision);
		if (revisionString == null)
		{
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
