/*
 * Renders a JGit Config as text, with comments from a MessageCatalog above the header, each
 * section and each entry. render appends to a single buffer the header comment and then, for each
 * section, a framed section comment, a header for the plain section and for each subsection that
 * has names, and one "\tname = value" line per value. formatComment is public and static;
 * ConfigFileUpdater calls it to rebuild the exact comment text it searches for, so changing its
 * output changes what that class can find.
 */
package org.tmatesoft.translator.config;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jgit.lib.Config;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.MessageCatalog;

public class ConfigWriter {

    public static final String NEWLINE = "\n";
    public static final String TAB = "\t";

    private final Config config;
    private final MessageCatalog formatter;
    private final StringBuilder buffer;

    public ConfigWriter(Config config, MessageCatalog formatter) {
        this.config = config;
        this.formatter = formatter;
        this.buffer = new StringBuilder();
    }

    public final String render() {
        writeHeader();
        for (String section : config.getSections()) {
            writeSection(section);
        }
        finish();

        return buffer.toString();
    }

    private void writeHeader() {
        buffer.append(formatComment(formatter.getHeader("config")));
        newline();
    }

    private void writeSection(@Nullable String section) {
        if (section == null) {
            return;
        }

        // The " \n" and "\n " around the text become "# " lines above and below it: "Core" renders
        // as "# \n# Core\n# \n".
        buffer.append(formatComment(" \n" + formatter.getSection(section) + "\n" + " "));
        final Set<String> subsections = new LinkedHashSet<String>();
        // null stands for names set directly in the section; a subsection with no names gets no
        // header.
        subsections.add(null);
        subsections.addAll(config.getSubsections(section));
        for (String subsection : subsections) {
            final Set<String> names = config.getNames(section, subsection);
            if (!names.isEmpty()) {
                writeSectionHeader(section, subsection);
                newline();
                boolean first = true;
                for (String name : names) {
                    writeEntry(section, subsection, name, first);
                    first = false;
                }
            }
        }
        // Leaves an empty line after each section, before the next section's comment.
        newline();
    }

    private void writeEntry(String section, String subsection, String name, boolean first) {
        final ConfigEntry entry = ConfigEntry.create(section, subsection, name);
        final String comment = formatter.getSectionDescription(entry);
        // An empty line goes before a commented entry, except the first one, to part it from the
        // entry above.
        if (comment.length() > 0 && !first) {
            newline();
        }
        buffer.append(formatComment(comment, true));
        final String[] values = config.getStringList(section, subsection, name);
        // A name with no values still gets a bare "\tname =" line; a name with several values is
        // written once per value.
        if (values == null || values.length == 0) {
            buffer.append(TAB).append(name).append(' ').append('=');
            newline();
        } else {
            for (String value : values) {
                buffer.append(TAB).append(name).append(' ').append('=');
                if (value != null) {
                    buffer.append(' ').append(quoteValue(value));
                }
                newline();
            }
        }
    }

    private void writeSectionHeader(@NotNull String section, @Nullable String subsection) {
        buffer.append('[').append(section);
        if (subsection != null) {
            buffer.append(' ');
            String quoted = quoteValue(subsection);
            // quoteValue wraps the whole value in quotes when it finds "#", ";" or two spaces in a
            // row, so quotes are only added here when it did not: "a b" gives [sec "a b"], "x#y"
            // gives [sec "x#y"].
            boolean alreadyWrappedWithQuotes = quoted.startsWith("\"") && quoted.endsWith("\"");
            if (!alreadyWrappedWithQuotes) {
                buffer.append('"');
            }
            buffer.append(quoted);
            if (!alreadyWrappedWithQuotes) {
                buffer.append('"');
            }
        }
        buffer.append(']');
    }

    private void finish() {
    }

    public static String formatComment(@Nullable String text) {
        return formatComment(text, false);
    }

    public static String formatComment(@Nullable String text, boolean indented) {
        if (text == null) {
            return "";
        }
        if ("".equals(text.trim())) {
            return "";
        }
        final StringBuilder builder = new StringBuilder();
        // Each CR or LF splits on its own, so a CR LF pair yields an empty piece that becomes a
        // "#" line; trailing empty pieces are dropped by split.
        for (String s : text.split("[\r\n]")) {
            if (s != null) {
                builder.append("#");
                // A space is added after "#" only before text that does not already start with
                // whitespace: "a" becomes "# a", " a" stays "# a", "" becomes "#".
                if (s.length() > 0 && !Character.isWhitespace(s.charAt(0))) {
                    builder.append(' ');
                }
                builder.append(s).append(NEWLINE);
            }
        }
        final String comment = builder.toString();
        if (indented) {
            return prefixLines(TAB, comment);
        }
        return comment;
    }

    private static String prefixLines(@Nullable String prefix, @Nullable String text) {
        if (text == null || text.trim().length() == 0) {
            return "";
        }
        final StringBuilder builder = new StringBuilder();
        // Splitting on runs of line breaks drops empty lines, so every line of the comment gets
        // the prefix.
        for (String line : text.split("[\r\n]+")) {
            builder.append(prefix).append(line).append(NEWLINE);
        }
        return builder.toString();
    }

    private void newline() {
        buffer.append(NEWLINE);
    }

    // Escapes a value for the config file, wrapping it in quotes where needed.
    private static String quoteValue(String key) {
        // copied is 1 while an opening quote is in place and not yet closed; ampersand is the
        // buffer position after the last escaped newline, where an opening quote is inserted so
        // quoting starts on the current line.
        int copied = 0;
        int ampersand = 0;
        final StringBuilder escape = new StringBuilder(key.length());
        final int length = key.length();
        for(int i = 0; i < length; i++) {
            final char ch = key.charAt(i);
            switch (ch) {
                case '"':
                    escape.append("\\\"");
                    break;
                case '\b':
                    escape.append("\\b");
                    break;
                case '\t':
                    escape.append("\\t");
                    break;
                case '\n':
                    if(copied != 0) {
                        escape.append('"');
                        copied = 0;
                    }
                    // Writes the escape \n, then a backslash and a real newline so the value
                    // continues on the next line; any open quote is closed first.
                    escape.append("\\n\\\n");
                    ampersand = escape.length();
                    break;
                case ' ':
                    // A quote is opened only at the second space in a row: "a  b" becomes "\"a
                    // b\"", while "a b" stays unquoted.
                    if(copied == 0 && escape.length() > 0 && escape.charAt(escape.length() - 1) == ' ') {
                        escape.insert(ampersand, '"');
                        copied = 1;
                    }
                    escape.append(' ');
                    break;
                case '#':
                case ';':
                    if(copied == 0) {
                        // "#" and ";" always cause quoting: "#x" becomes "\"#x\"".
                        escape.insert(ampersand, '"');
                        copied = 1;
                    }
                    escape.append(ch);
                    break;
                case '\\':
                    escape.append("\\\\");
                    break;
                default:
                    escape.append(ch);
            }
        }

        if(copied != 0) {
            escape.append('"');
        }

        return escape.toString();
    }
}
