/*
 * Describes one command-line option or positional parameter by its long and short names, whether
 * it takes a value and whether help shows it, and renders its usage text. The createOption
 * overloads fill defaults (not positional, visible) and all funnel into the private constructor.
 * The format methods build syntax in appendSyntax and take value names and descriptions from
 * MessageCatalog by command name.
 */
package org.tmatesoft.translator.process;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.util.MessageCatalog;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Combines a complete specification of the command option. In particular, its key:
 * 
 * $ tool --foo --bar
 *   ^^^^  ^^^   ^^^
 *   Cmd   Key   Key
 *    
 * It can have a short form, which key can be "-f" or long form "--foo". 
 * 
 */
public class CommandOption {
	
	/**
	 * Sentinel returned for unrecognized names; its names are empty strings rather than null.
	 */
	public static final CommandOption EMPTY = createOption("", "", false);
	public static final CommandOption ASYNC_OPTION = createOption("async", null, false);
	public static final CommandOption HTTP_PORT_OPTION = createOption("http-port", null, true);
	
	public static CommandOption createOption(@NotNull String longName, @Nullable String shortName, boolean hasValue) {
		return createOption(longName, shortName, hasValue, false, true);
	}

	public static CommandOption createOption(@NotNull String longName, @Nullable String shortName, boolean hasValue, boolean visible) {
		return createOption(longName, shortName, hasValue, false, visible);
	}
	
	public static CommandOption createOption(@NotNull String longName, @Nullable String shortName, boolean hasValue, boolean positional, boolean visible) {
		return new CommandOption(longName, shortName, hasValue, positional, visible);
	}
	
	private CommandOption(@Nullable String longName, @Nullable String shortName, boolean hasValue, boolean positional, boolean visible) {
		this.longName = longName;
		this.shortName = shortName;
		this.takesValue = hasValue;
		this.visible = visible;
		this.positional = positional;
	}
	
	private boolean takesValue;
	private String shortName;
	private String longName;
	private boolean visible;
	private boolean positional;
	
	public boolean isPositional() {
		return positional;
	}
	
	@NotNull
	public String formatWithDescription(@Nullable String commandName) {
		StringBuilder builder = new StringBuilder();
		appendSyntax(builder, commandName);
		builder.append("\t");
		String description;
		try {
			description = getDescription(commandName);
		} catch(TranslatorException se) {
			Log2.getInstance().logThrowable(se);
			description = "";
		}
		builder.append(description);
		return builder.toString();
	}
	
	@NotNull
	public String formatSyntax(@Nullable String commandName) {
		StringBuilder builder = new StringBuilder();
		appendSyntax(builder, commandName);
		return builder.toString();
	}
	
	/**
	 * A positional parameter prints its bare long name; an option prints '-h [--help]' when both
	 * names exist, otherwise only the one it has, such as '--async'. A value name from the
	 * catalog, when not null, follows after a space.
	 */
	public void appendSyntax(@NotNull StringBuilder builder, @Nullable String commandName) {
		String valueName = MessageCatalog.getInstance().getOptionValue(commandName, this);
		if(isPositional()) {
			builder.append(getLongName());
		} else {
			if(getShortName() != null) {
				builder.append("-").append(getShortName());
			}
			if(getLongName() != null) {
				if(getShortName() != null) {
					builder.append(" [");
				}
				builder.append("--").append(getLongName());
				if(getShortName() != null) {
					builder.append("]");
				}
			}
		}
		if(valueName != null) {
			builder.append(' ').append(valueName);
		}
	}
	
	@NotNull
	public String getDescription(@Nullable String commandName) throws TranslatorException {
		return MessageCatalog.getInstance().getOptionDescription(commandName, this);
	}
	
	public @Nullable String getLongName() {
		return longName;
	}
	
	public @Nullable String getShortName() {
		return shortName;
	}
	
	/**
	 * Prefers the long form; an option with only short name 'x' gives '-x'.
	 */
	public @NotNull String getFlagName() {
		return getLongName() != null ? "--" + getLongName() : "-" + getShortName();
	}
	
	public boolean hasValue() {
		return takesValue;
	}
	
	public boolean isVisible() {
		return visible;
	}
}
