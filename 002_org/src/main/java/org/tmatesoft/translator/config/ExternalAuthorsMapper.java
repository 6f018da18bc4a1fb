/*
 * Maps identities by running a configured program through PlatformSupport.runProcess, passing a
 * request text built from the identity, the chosen encoding, an empty map and a working directory.
 * The short-name lookup sends a name line and an email line and takes the first non-blank output
 * line. The ident lookup sends only a name and takes the first two non-blank lines as name and
 * email. When the input is null or the output gives no usable answer, the call goes to the
 * fallback mapper, and yields null if there is none.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.PlatformSupport;

public class ExternalAuthorsMapper implements com.miratra.svngitkit.core.internal.authors.IdentityResolver
{
    private final CredentialHelper command;
    private final com.miratra.svngitkit.core.internal.authors.IdentityResolver fallback;
    private final String encoding;
    private final File workDir;

    public ExternalAuthorsMapper(final File workDir, final CredentialHelper command, final String encoding, final com.miratra.svngitkit.core.internal.authors.IdentityResolver fallback)
    {
        this.workDir = workDir;
        this.command = command;
        // A null encoding becomes UTF-8, and the result is passed to every runProcess call.
        if (encoding == null)
        {
            this.encoding = "UTF-8";
        }
        else
        {
            this.encoding = encoding;
        }
        this.fallback = fallback;
    }

    @Override
    public String mapAuthorName(final PersonIdent personIdent)
    {
        // The fallback receives the null ident unchanged.
        if (personIdent == null)
        {
            return this.fallbackShortName(personIdent);
        }

        final StringBuilder buffer = new StringBuilder();

        final String name;
        // Blank values are replaced so the program always gets two non-empty lines: a name of
        // spaces with a null email sends anonymous and then none.
        if (personIdent.getName() == null || "".equals(personIdent.getName().trim()))
        {
            name = "anonymous";
        }
        else
        {
            name = personIdent.getName();
        }

        buffer.append(name);
        buffer.append(FileUtil.lineSeparator());

        final String email;
        if (personIdent.getEmailAddress() == null || "".equals(personIdent.getEmailAddress().trim()))
        {
            email = "none";
        }
        else
        {
            email = personIdent.getEmailAddress();
        }

        buffer.append(email);
        buffer.append(FileUtil.lineSeparator());

        Log.getInstance().logFormatted("Fetching short name by running '%s'", this.command.getPath());
        Log.getInstance().logFormatted("name='%s', email='%s'", name, email);

        final String out = PlatformSupport.runProcess(this.command.getPath(), this.command.getArguments(), buffer.toString(), this.encoding, Collections.<String, String>emptyMap(), this.workDir);
        // Null output goes to the fallback, and so does output with no non-blank line.
        if (out == null)
        {
            Log.getInstance().info("Output is null.");

            return this.fallbackShortName(personIdent);
        }

        // Splitting on single CR or LF leaves empty pieces for CRLF endings. Those pieces are
        // skipped along with any blank line, so output "\r\n  jd \r\n" yields jd.
        final String[] strings = out.split("[\r\n]");
        for (int i = 0; i < strings.length; ++i)
        {
            if (strings[i] == null || strings[i].trim().length() <= 0)
            {
                continue;
            }

            Log.getInstance().logFormatted("shortname='%s'", strings[i].trim());

            return strings[i].trim();
        }

        Log.getInstance().info("Output is empty.");

        return this.fallbackShortName(personIdent);
    }

    @Override
    public PersonIdent mapIdent(final String name, final String email, final Date date)
    {
        // Unlike mapAuthorName, only a null name skips the program, while a blank name is sent as
        // anonymous. The email is never sent and only reaches the fallback.
        if (name == null)
        {
            return this.fallbackIdent(name, email, date);
        }

        String gitName = name.trim();
        if ("".equals(gitName))
        {
            gitName = "anonymous";
        }

        final StringBuilder buffer = new StringBuilder();

        buffer.append(gitName);
        buffer.append(FileUtil.lineSeparator());
        Log.getInstance().logFormatted("Fetching Git ident by running '%s'", this.command.getPath());
        Log.getInstance().logFormatted("name='%s'", gitName);

        final String out = PlatformSupport.runProcess(this.command.getPath(), this.command.getArguments(), buffer.toString(), this.encoding, Collections.<String, String>emptyMap(), this.workDir);
        if (out == null)
        {
            Log.getInstance().info("Output is null.");

            // From here on, fallbacks get the trimmed or replaced name, not the caller's original.
            return this.fallbackIdent(gitName, email, date);
        }

        final String[] strings = out.split("[\r\n]");
        String newName = null;
        String newEmail = null;

        // The first non-blank line becomes the name and the second the email; later lines are
        // ignored. Output "A B\nx\ny" gives name A B and email x.
        for (int i = 0; i < strings.length; ++i)
        {
            if (strings[i] == null || strings[i].trim().length() <= 0)
            {
                continue;
            }

            if (newName == null)
            {
                Log.getInstance().logFormatted("name='%s'", strings[i].trim());
                newName = strings[i].trim();
            }
            else if (newEmail == null)
            {
                Log.getInstance().logFormatted("email='%s'", strings[i].trim());
                newEmail = strings[i].trim();

                break;
            }
        }

        // Kept lines are already trimmed and non-blank, so these checks come down to how many
        // lines were found. With only one line, the whole output is logged before the fallback
        // answers.
        if (newName == null || "".equals(newName.trim()))
        {
            Log.getInstance().info("Output is empty.");

            return this.fallbackIdent(gitName, email, date);
        }
        else if (newEmail == null || "".equals(newEmail.trim()))
        {
            Log.getInstance().info("Output has no email:");
            Log.getInstance().info(out);

            return this.fallbackIdent(gitName, email, date);
        }

        // The caller's date is kept, and the time zone is fixed to UTC.
        return new PersonIdent(newName, newEmail, date, TimeZone.getTimeZone("UTC"));
    }

    private PersonIdent fallbackIdent(final String name, final String email, final Date date)
    {
        return this.fallback != null ? this.fallback.mapIdent(name, email, date) : null;
    }

    public String fallbackShortName(final PersonIdent personIdent)
    {
        // Public, unlike fallbackIdent, and likewise returns null without a fallback.
        return this.fallback != null ? this.fallback.mapAuthorName(personIdent) : null;
    }
}
