/*
 * Resolves identities by running an external program, passing it a short request as input and
 * reading the answer from its output. It defers to an optional fallback resolver whenever the
 * program yields nothing usable. mapAuthorName sends a name line and an email line and takes the
 * first non-blank output line as the short name. mapIdent sends a Subversion user name and takes
 * the first two non-blank lines as Git name and email. Each call runs the program anew in the
 * working directory, with an empty environment map and the configured encoding.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.Platform2;

public class ProgramAuthorsMapper implements IdentityResolver
{
    @NotNull
    private final ProcessCommand programSpec;

    @Nullable
    private final IdentityResolver fallback;

    @NotNull
    private final String encoding;

    @NotNull
    private final File workingDir;

    public ProgramAuthorsMapper(@NotNull File workingDir, @NotNull ProcessCommand programSpec, @Nullable String encoding, @Nullable IdentityResolver fallback)
    {
        this.workingDir = workingDir;
        this.programSpec = programSpec;
        // A null encoding becomes UTF-8, so the field is never null.
        this.encoding = (encoding == null) ? "UTF-8" : encoding;
        this.fallback = fallback;
    }
    
    @Override
    public String mapAuthorName(final PersonIdent person) {
        // A null person never reaches the program; the fallback receives null, or the result is
        // null without a fallback.
        if (person == null) {
            return fallbackShortName(person);
        }
        
        final StringBuilder builder = new StringBuilder();
        
        String name;
        // A blank or missing name is sent as anonymous and a blank or missing email as none, so
        // the program always gets two non-empty lines. A non-blank name is sent untrimmed.
        // Example: name ' ' with email x gives anonymous, then x.
        if (person.getName() != null && ! "".equals(person.getName().trim()))
        {
            name = person.getName();
        } else {
            name = "anonymous";
        }
        
        builder.append(name);
        builder.append(FileUtil.lineSeparator());
        
        String email;
        if (person.getEmailAddress() == null || "".equals(person.getEmailAddress().trim()))
        {
            builder.append("none");
            email = "none";
        }
        else
        {
            builder.append(person.getEmailAddress());
            email = person.getEmailAddress();
        }
        
        builder.append(FileUtil.lineSeparator());
        
        Log2.getInstance().logFormatted("Fetching short name by running '%s'", programSpec.getPath());
        Log2.getInstance().logFormatted("name='%s', email='%s'", name, email);
        
        // Nothing is cached, so every lookup runs the program again.
        String output = Platform2.runCommandOutput(programSpec.getPath(), programSpec.getArguments(), builder.toString(), encoding
                , Collections.<String, String> emptyMap(), workingDir);
        
        if (output == null)
        {
            Log2.getInstance().info("Output is null.");
            return fallbackShortName(person);
        }
      
        // Splitting on CR or LF separately leaves empty elements for CRLF endings, which the blank
        // check skips. Example: "\r\n  jdoe \r\nother" splits to ["", "", "  jdoe ", "", "other"]
        // and returns jdoe; later lines are ignored.
        String[] lines = output.split("[\r\n]");
        
        for (int i = 0; i < lines.length; i++)
        {
            if (lines[i] != null && lines[i].trim().length() > 0)
            {
                Log2.getInstance().logFormatted("shortname='%s'", lines[i].trim());
                
                return lines[i].trim();
            }
        }
        
        Log2.getInstance().info("Output is empty.");
        
        // Output that is empty or all blank asks the fallback, as null output does.
        return fallbackShortName(person);
    }

    @Override
    public PersonIdent mapIdent(final String svnUsername, final String svnUuid, final Date date)
    {
        if (svnUsername == null)
        {
            return fallbackIdent(svnUsername, svnUuid, date);
        }
        
        String refinedName = svnUsername.trim();
        
        if ("".equals(refinedName))
        {
            refinedName = "anonymous";
        }
        
        StringBuilder builder = new StringBuilder();
        
        builder.append(refinedName);
        builder.append(FileUtil.lineSeparator());
        
        Log2.getInstance().logFormatted("Fetching Git ident by running '%s'", programSpec.getPath());
        Log2.getInstance().logFormatted("name='%s'", refinedName);

        String output = Platform2.runCommandOutput(programSpec.getPath(), programSpec.getArguments(), builder.toString(), encoding
                , Collections.<String, String> emptyMap(), workingDir);
        
        if (output == null)
        {
            Log2.getInstance().info("Output is null.");
            return fallbackIdent(refinedName, svnUuid, date);
        }
      
        String[] lines = output.split("[\r\n]");
        
        String name = null;
        String email = null;
        
        // The first non-blank line becomes the name and the next non-blank line the email, and the
        // loop stops there. Example: lines N, blank, E, X give name N and email E, and X is
        // ignored.
        for (int i = 0; i < lines.length; i++)
        {
            if (lines[i] != null && lines[i].trim().length() > 0)
            {
                if (name == null)
                {
                    Log2.getInstance().logFormatted("name='%s'", lines[i].trim());
                    
                    name = lines[i].trim();
                }
                else if (email == null)
                {
                    Log2.getInstance().logFormatted("email='%s'", lines[i].trim());
                    
                    email = lines[i].trim();
                    
                    break;
                }
            }
        }
        
        if (name == null || "".equals(name.trim()))
        {
            Log2.getInstance().info("Output is empty.");
            return fallbackIdent(refinedName, svnUuid, date);
        }
        
        // A name without an email is rejected and the whole output is logged, so a one-line answer
        // also goes to the fallback.
        if (email == null || "".equals(email.trim()))
        {
            Log2.getInstance().info("Output has no email:");
            Log2.getInstance().info(output);
            return fallbackIdent(refinedName, svnUuid, date);
        }
        
        // The ident takes the Subversion date with a UTC zone; svnUuid is used only when falling
        // back.
        return new PersonIdent(name, email, date, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Both fallback helpers return null when no fallback resolver was given.
     */
    private PersonIdent fallbackIdent(String svnUsername, String svnUuid, Date date) {
        return this.fallback != null ? this.fallback.mapIdent(svnUsername, svnUuid, date) : null;
	}

	public String fallbackShortName(PersonIdent person) {
        return this.fallback != null ? this.fallback.mapAuthorName(person) : null;
	}

}
