/*
 * Describes one command-line option by its long and short names, whether it takes a value, whether
 * it is plain and whether it is visible, and renders its usage syntax and help line. The value
 * placeholder and the description text come from MessageCatalog, looked up by a config name
 * together with the option itself. Fields are set only in the private constructor, and every
 * factory funnels into the five-argument of, so instances do not change after creation.
 * formatSyntax and formatLine both build on appendSyntax, and formatLine also appends a tab and
 * the description.
 */
package org.tmatesoft.translator.process;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.MessageCatalog;
import org.tmatesoft.translator.util.TranslatorException;

public class CommandOption {

    public static final CommandOption EMPTY = of("", "", false);

    public static final CommandOption ASYNC = of("async", null, false);

    /**
     * Defaults plain to false and visible to true.
     */
    public static CommandOption of(String longName, String shortName, boolean valued) {
        return of(longName, shortName, valued, false, true);
    }

    /**
     * Keeps plain false while letting the caller choose visibility.
     */
    public static CommandOption of(String longName, String shortName, boolean valued, boolean visible) {
        return of(longName, shortName, valued, false, visible);
    }

    public static CommandOption of(String longName, String shortName, boolean valued, boolean plain, boolean visible) {
        return new CommandOption(longName, shortName, valued, plain, visible);
    }

    private String longName;
    private String shortName;
    private boolean valued;
    private boolean visible;
    private boolean plain;

    private CommandOption(String longName, String shortName, boolean valued, boolean plain, boolean visible) {
        this.longName = longName;
        this.shortName = shortName;
        this.valued = valued;
        this.visible = visible;
        this.plain = plain;
    }

    public boolean isPlain() {
        return plain;
    }

    /**
     * Yields the syntax, a tab, then the description, so help output can align the two columns.
     */
    public String formatLine(String configName) {
        StringBuilder builder = new StringBuilder();

        appendSyntax(builder, configName);
        builder.append("\t");
        String doc;
        // A failed description lookup is logged and replaced by empty text, so one bad entry does
        // not stop help output.
        try {
            doc = describe(configName);
        } catch (TranslatorException te) {
            Log.getDefault().logError(te);
            doc = "";
        }
        builder.append(doc);

        return builder.toString();
    }

    public String formatSyntax(String configName) {
        StringBuilder builder = new StringBuilder();

        appendSyntax(builder, configName);

        return builder.toString();
    }

    /**
     * With short name "p" and long name "port" this appends "-p [--port]"; with no short name it
     * appends just "--port". If the catalog returns a placeholder such as "VALUE", " VALUE"
     * follows. A plain option prints only its long name, with no dashes.
     */
    public void appendSyntax(StringBuilder builder, String configName) {
        String valueName = MessageCatalog.getInstance().getOptionValue(configName, this);

        if (isPlain()) {
            builder.append(getLongName());
        } else {
            if (getShortName() != null) {
                builder.append("-");
                builder.append(getShortName());
            }
            if (getLongName() != null) {
                // The brackets are added only when a short form is already printed, marking the
                // long form as the alternative spelling.
                if (getShortName() != null) {
                    builder.append(" [");
                }
                builder.append("--");
                builder.append(getLongName());
                if (getShortName() != null) {
                    builder.append("]");
                }
            }
        }
        if (valueName != null) {
            builder.append(' ');
            builder.append(valueName);
        }
    }

    public String describe(String configName) throws TranslatorException {
        return MessageCatalog.getInstance().getOptionDescription(configName, this);
    }

    public String getLongName() {
        return longName;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * Prefers the long form: "--http-port" for HTTP_PORT_OPTION, and "-" plus the short name only
     * when there is no long name.
     */
    public String getPrefixedName() {
        return getLongName() != null? "--" + getLongName() : "-" + getShortName();
    }

    public boolean isValued() {
        return valued;
    }

    public boolean isVisible() {
        return visible;
    }

    public static final CommandOption HTTP_PORT_OPTION = of("http-port", null, true);

    public static final CommandOption BRANCH_UPDATE = of("branch-update", null, false);

    /**
     * The create, define and createWithFlag(s) methods pass their arguments unchanged to the of
     * overload with the same parameter list, so the same defaults apply.
     */
    public static CommandOption create(String longName, String shortName, boolean valued) {
        return of(longName, shortName, valued);
    }

    public static CommandOption create(String longName, String shortName, boolean valued, boolean visible) {
        return of(longName, shortName, valued, visible);
    }

    public static CommandOption create(String longName, String shortName, boolean valued, boolean plain, boolean visible) {
        return of(longName, shortName, valued, plain, visible);
    }

    public static CommandOption define(String longName, String shortName, boolean valued, boolean plain, boolean visible) {
        return of(longName, shortName, valued, plain, visible);
    }

    /**
     * Despite its name, this delegates to the four-argument of, so plain stays false.
     */
    public static CommandOption createWithFlag(String longName, String shortName, boolean valued, boolean visible) {
        return of(longName, shortName, valued, visible);
    }

    public static CommandOption createWithFlags(String longName, String shortName, boolean valued, boolean plain, boolean visible) {
        return of(longName, shortName, valued, plain, visible);
    }

    /**
     * The name without dashes, e.g. "svn-root"; the short name when there is no long one.
     */
    public String getName() {
        return getLongName() != null ? getLongName() : getShortName();
    }

}
