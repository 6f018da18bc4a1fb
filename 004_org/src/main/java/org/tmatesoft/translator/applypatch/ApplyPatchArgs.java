/*
 * Parses and validates the apply-patch command line, and its getters turn raw option values into
 * the files, revisions, references and repository locations that ApplyPatchCommand reads. Options
 * are resolved against the option list of the apply-patch command spec. execute() checks the
 * combinations using the same getters the command later calls, so a value that passes here is read
 * the same way during the run. The optional positional argument names a repository or shared
 * daemon directory. A revisions file takes the place of both that path and the revision option.
 */
package org.tmatesoft.translator.applypatch;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;
import java.util.List;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.cli.ArgumentSource;
import org.tmatesoft.translator.process.AbstractOptionParser;
import org.tmatesoft.translator.process.ParsedCommandLine;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.util.AuthErrors;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;

public class ApplyPatchArgs extends AbstractOptionParser implements ArgumentSource {

    public static final CommandOption REPO_ROOT_OPTION = CommandOption.create("svn-root", null, true);
    public static final CommandOption SVN_PATCH_OPTION = CommandOption.create("svn-patch", null, true);
    public static final CommandOption REF_OPTION = CommandOption.create("ref", null, true);
    public static final CommandOption JSON_OPTION = CommandOption.create("json", null, false);
    public static final CommandOption MESSAGE_OPTION = CommandOption.create("message", "m", true);
    public static final CommandOption AUTHOR_OPTION = CommandOption.create("author", null, true);
    public static final CommandOption EXCLUDE_PATH_OPTION = CommandOption.create("exclude-path", null, true);
    public static final CommandOption REVISION_OPTION = CommandOption.create("revision", "r", true);
    public static final CommandOption REVISIONS_FILE_OPTION = CommandOption.create("revisions-file", null, true);
    public static final CommandOption KEEP_OPTION = CommandOption.create("keep", "k", false);

    public ApplyPatchArgs(@NotNull ParsedCommandLine parsed) throws TranslatorException {
        super(parsed);
    }

    @NotNull
    @Override
    protected CommandOption lookupOption(@NotNull String optionName, boolean hasParams) {
        // Options are looked up only in the list registered on APPLY_PATCH_PROCESS, so a new
        // option constant here must also be added to that spec.
        return findOption(optionName, hasParams, ApplyPatchCommand.APPLY_PATCH_PROCESS.getOptions());
    }

    @Override
    @SneakyThrows
    protected void execute() {
        final List<String> positionals = getPositionals();
        // At most one positional is accepted, and getRepositoryPath reads only the first one.
        if (positionals.size() > 1) {
            throw UsageException.create("Too many arguments, only an optional repository path is expected as argument.");
        }

        final File patchFile = getPatchFile();
        if (patchFile == null) {
            throw UsageException.create("'%s' option is required.", SVN_PATCH_OPTION.getPrefixedName());
        }

        // Without the revision option this is BASE. A value that cannot be parsed comes back as
        // UNDEFINED and is reported with the raw option text.
        final SVNRevision revision = getRevision();
        if (revision == SVNRevision.UNDEFINED) {
            throw UsageException.create("Cannot parse revision specified: %s.", getValue(REVISION_OPTION));
        }
        // A parsed revision that is neither BASE nor HEAD must carry a valid number, so keyword or
        // date forms without one are rejected here.
        if (revision != SVNRevision.BASE && revision != SVNRevision.HEAD && !SVNRevision.isValidRevisionNumber(revision.getNumber())) {
            throw UsageException.create("Revision can be %s, %s, or a number.", SVNRevision.BASE, SVNRevision.HEAD);
        }

        // getReference already throws for a value that is not a full ref name, so this check only
        // catches the option being absent.
        final Ref2 ref = getReference();
        if (ref == null) {
            throw UsageException.create("'%s' option is required.", REF_OPTION.getPrefixedName());
        }

        final File revisionsFile = getRevisionsFile();
        // The revisions file supplies both the paths and their revisions, so it cannot be combined
        // with a positional path or the revision option.
        if (revisionsFile != null) {
            if (positionals.size() > 0) {
                throw UsageException.create("Repository or shared daemon path cannot be specified with '%s' option\nbecause the paths are already contained in the revisions file.", REVISIONS_FILE_OPTION.getPrefixedName());
            }
            if (hasOption(REVISION_OPTION)) {
                throw UsageException.create("'%s' option cannot be specified with '%s'\nbecause the revisions are already contained in the revisions file.", REVISION_OPTION.getPrefixedName(), REVISIONS_FILE_OPTION.getPrefixedName());
            }
        }
    }

    @Override
    @Nullable
    public File getRepositoryPath() {
        final List<String> positionals = getPositionals();
        // Returns null when no positional was given; applyRevisionEntry then targets every
        // configured location.
        return positionals.size() >= 1 ? new File(positionals.get(0)) : null;
    }

    @Nullable
    @SneakyThrows
    public RepositoryLocation getSvnRoot() {
        // Declared outside the try so the error message can show the raw text that failed to
        // parse.
        String value = null;
        try {
            value = getValue(REPO_ROOT_OPTION);
            return value != null ? RepositoryLocation.fromDecodedString(value) : null;
        } catch (PatternException e) {
            throw UsageException.create("Cannot parse SVN repository root specified: %s.", value);
        }
    }

    @Nullable
    public File getPatchFile() {
        final String value = getValue(SVN_PATCH_OPTION);
        return value == null ? null : new File(value);
    }

    @Nullable
    @SneakyThrows
    public Ref2 getReference() {
        // An absent option yields null, and execute() reports that as a missing required option.
        final String value = getValue(REF_OPTION);
        if (value == null) {
            return null;
        }
        // Short names that fail isFullRef raise an error instead of being expanded into a full
        // ref.
        if (!Ref2.isFullRef(value)) {
            throw AuthErrors.create("Invalid reference name: '%s'", value);
        }
        return Ref2.fromName(value);
    }

    public boolean isJsonOutput() {
        return hasOption(JSON_OPTION);
    }

    @Nullable
    public String getMessage() {
        return getValue(MESSAGE_OPTION);
    }

    @Nullable
    public String getAuthor() {
        return getValue(AUTHOR_OPTION);
    }

    @NotNull
    public List<String> getExcludePaths() {
        // Returns every occurrence of the option, because it may be repeated. The list is passed
        // to the patch applier as its selected paths.
        return getValues(EXCLUDE_PATH_OPTION);
    }

    @NotNull
    public SVNRevision getRevision() {
        // Defaults to BASE when the option is not given, which is the same default execute()
        // validates.
        final String value = getValue(REVISION_OPTION);
        if (value == null) {
            return SVNRevision.BASE;
        }
        return SVNRevision.parse(value);
    }

    @Nullable
    public File getRevisionsFile() {
        final String value = getValue(REVISIONS_FILE_OPTION);
        if (value == null) {
            return null;
        }
        return new File(value);
    }

    /**
     * True only when the flag is present. ApplyPatchCommand inverts this value before using it.
     */
    public boolean isKeep() {
        return hasOption(KEEP_OPTION);
    }
}
