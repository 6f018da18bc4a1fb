/*
 * Renders a JGit Config as commented configuration text. It writes a translated file header, then
 * for each section a translated description, a header for each subsection that has names, and one
 * name = value line per value, each preceded by its setting's description. Values and subsection
 * names go through escapeValue, which adds backslash escapes and double quotes where needed. All
 * text accumulates in one StringBuilder, so a second write call appends everything again and
 * returns doubled text.
 */
package org.tmatesoft.translator.config;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jgit.lib.Config;
import org.tmatesoft.translator.util.MessageCatalog;

public class TextNormalizer
{
    public static final String NEWLINE = "\n";
    public static final String TAB = "\t";

    private final Config config;
    private final MessageCatalog translator;
    private final StringBuilder out;

    public TextNormalizer(final Config config, final MessageCatalog translator)
    {
        this.config = config;
        this.translator = translator;
        this.out = new StringBuilder();
    }

    public final String write()
    {
        this.writeHeader();

        for (final String section : this.config.getSections())
        {
            this.writeSection(section);
        }

        this.finish();

        return this.out.toString();
    }

    private void writeHeader()
    {
        final String header = this.translator.getHeader("config");

        this.out.append(comment(header));
        this.newLine();
    }

    private void writeSection(final String section)
    {
        if (section == null)
        {
            return;
        }

        // The space lines around the description become near-empty comment lines, so "Core" comes
        // out as "# ", "# Core", "# ".
        final String header = " \n" + this.translator.getSection(section) + "\n ";
        this.out.append(comment(header));

        final Set<String> subsections = new LinkedHashSet<String>();
        // The null subsection, which is the plain section, is added first so it prints before the
        // named subsections; the linked set then keeps their order and drops duplicates.
        subsections.add(null);
        subsections.addAll(this.config.getSubsections(section));

        for (final String subsection : subsections)
        {
            final Set<String> ids = this.config.getNames(section, subsection);
            // A subsection without names gets no header.
            if (!ids.isEmpty())
            {
                this.writeSectionHeader(section, subsection);
                this.newLine();

                // The first variable under a header gets no blank line before its description;
                // later variables get one when their description is non-empty.
                boolean first = true;
                for (final String name : ids)
                {
                    this.writeVariable(section, subsection, name, first);
                    first = false;
                }
            }
        }

        this.newLine();
    }

    private void writeVariable(final String section, final String subsection, final String name, final boolean beginning)
    {
        // A null from lookup or from getSettingDescription throws NullPointerException here, so
        // every name in the config must be a known setting.
        final Setting setting = Setting.lookup(section, subsection, name);
        final String description = this.translator.getSettingDescription(setting.getGroup().getName(), setting.getName());
        if (description.length() > 0 && !beginning)
        {
            this.newLine();
        }

        this.out.append(comment(description, true));

        final String[] values = this.config.getStringList(section, subsection, name);
        // A name without values still prints as "name =", and a null value in the list prints the
        // same way.
        if (values == null || values.length == 0)
        {
            this.out.append(TAB);
            this.out.append(name);
            this.out.append(' ');
            this.out.append('=');
            this.newLine();
        }
        else
        {
            for (final String value : values)
            {
                this.out.append(TAB);
                this.out.append(name);
                this.out.append(' ');
                this.out.append('=');
                if (value != null)
                {
                    this.out.append(' ');
                    this.out.append(escapeValue(value));
                }
                this.newLine();
            }
        }
    }

    private void writeSectionHeader(final String section, final String subsection)
    {
        this.out.append('[');
        this.out.append(section);
        if (subsection != null)
        {
            this.out.append(' ');

            final String escaped = escapeValue(subsection);
            // If escaping already wrapped the whole subsection in quotes, as when a;b becomes
            // "a;b", no second pair is added.
            final boolean quoted = escaped.startsWith("\"") && escaped.endsWith("\"");
            if (!quoted)
            {
                this.out.append('"');
            }
            this.out.append(escaped);
            if (!quoted)
            {
                this.out.append('"');
            }
        }

        this.out.append(']');
    }

    private void finish()
    {
    }

    public static String comment(final String text)
    {
        return comment(text, false);
    }

    /**
     * Null or blank text gives "". Each line gets "#", plus a space unless the line is empty or
     * starts with whitespace, so "a\n\n b" becomes "# a", "#", "# b". With indent, each line is
     * then prefixed by a tab.
     */
    public static String comment(final String text, final boolean indent)
    {
        if (text == null)
        {
            return "";
        }

        if ("".equals(text.trim()))
        {
            return "";
        }

        final StringBuilder out = new StringBuilder();

        // Splitting on single CR or LF turns a CRLF into an extra empty line, which prints as a
        // bare "#".
        for (final String line : text.split("[\r\n]"))
        {
            if (line != null)
            {
                out.append("#");
                if (line.length() > 0 && !Character.isWhitespace(line.charAt(0)))
                {
                    out.append(' ');
                }
                out.append(line);
                out.append(NEWLINE);
            }
        }

        return indent ? indent(TAB, out.toString()) : out.toString();
    }

    private static String indent(final String indent, final String text)
    {
        if (text == null || text.trim().length() == 0)
        {
            return "";
        }

        final StringBuilder note = new StringBuilder();
        // Runs of line breaks split as one, so empty lines are dropped; comment lines always hold
        // at least "#", so none of them are lost.
        final String[] lines = text.split("[\r\n]+");

        for (final String line : lines)
        {
            note.append(indent);
            note.append(line);
            note.append("\n");
        }

        return note.toString();
    }

    private void newLine()
    {
        this.out.append(NEWLINE);
    }

    /**
     * A newline becomes \n plus a backslash continuation, backspace and tab become \b and \t, and
     * quotes and backslashes get a backslash. Quoting starts on the first ; or # or on a second
     * space in a row, by inserting a quote at afterSpace, the start of the current line. It ends
     * at a newline or at the end of the value, so a, two spaces, b comes out wrapped in quotes.
     */
    private static String escapeValue(final String in)
    {
        boolean quoted = false;
        int afterSpace = 0;

        final StringBuilder out = new StringBuilder(in.length());

        for (int i = 0; i < in.length(); ++i)
        {
            final char ch = in.charAt(i);
            switch (ch)
            {
                case '\n':
                    if (quoted)
                    {
                        out.append('"');
                        quoted = false;
                    }
                    // The quote is closed before the newline escape, and afterSpace moves past it
                    // so a later quote opens on the new line.
                    out.append("\\n\\\n");
                    afterSpace = out.length();
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                case ' ':
                    if (!quoted)
                    {
                        // A single space never starts quoting; only the second of two adjacent
                        // spaces does.
                        if (out.length() > 0 && out.charAt(out.length() - 1) == ' ')
                        {
                            out.insert(afterSpace, '"');
                            quoted = true;
                        }
                    }
                    out.append(' ');
                    break;
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case ';':
                case '#':
                    if (!quoted)
                    {
                        out.insert(afterSpace, '"');
                        quoted = true;
                    }
                    out.append(ch);
                    break;
                default:
                    out.append(ch);
                    break;
            }
        }

        if (quoted)
        {
            out.append('"');
        }

        return out.toString();
    }
}
