/*
 * Splits a process argument array into a command name, plain arguments and -D properties, and
 * holds text read from standard input. When the first argument starts with a dash the command is
 * null and every argument is parsed; otherwise the first argument is the command. -D arguments go
 * to properties wherever they appear. Static helpers quote, unquote and split argument strings;
 * standard input is read on the first getInput call and cached.
 */
package org.tmatesoft.translator.process;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.eclipse.jgit.util.IO;
import org.tmatesoft.translator.log.Log;

public class CommandLine implements CommandLineInput {
  public static final String DEFINE_PREFIX = "-D";
  public static final String TRUE_VALUE = "true";

  /**
   * With escapeQuotes true the argument is always wrapped in double quotes; with false it is
   * wrapped only when it holds a space or tab.
   */
  public static String quoteArgument(String argument, boolean escapeQuotes) {
    if (!escapeQuotes) {
      if (argument.indexOf(' ') < 0 && argument.indexOf('\t') < 0) return argument;
    }
    final StringBuilder result = new StringBuilder();
    result.append('"');
    result.append(argument);
    result.append('"');
    return result.toString();
  }

  /**
   * Strips one matching pair of double or single quotes: "\"x\"" gives x, while a lone quote
   * character or mismatched pair is returned unchanged.
   */
  public static String unquote(final String arg) {
    if (arg.length() >= 2 && arg.startsWith("\"") && arg.endsWith("\"")) {
      return arg.substring(1, arg.length() - 1);
    } else if (arg.length() >= 2 && arg.startsWith("'") && arg.endsWith("'")) {
      return arg.substring(1, arg.length() - 1);
    }
    return arg;
  }

  /**
   * Splits on whitespace outside quotes. A backslash makes the next character literal, and a quote
   * starts a quoted part only if a closing quote follows. Example: a "b c" d\ e yields a, b c and
   * d e. An unmatched quote stays as a literal character, quoted parts join adjacent text, and an
   * empty quoted pair alone produces no token.
   */
  public static List splitArguments(final String s) {
    final List list = new ArrayList();
    StringBuilder b = new StringBuilder();
    boolean escaped = false;
    int quote = '\0';
    for (int i = 0; i < s.length(); i++) {
      final char c = s.charAt(i);
      if (escaped) {
        escaped = false;
        b.append(c);
        continue;
      }
      if (c == '\\') {
        escaped = true;
        continue;
      }
      if (quote == '\0') {
        if (Character.isWhitespace(c)) {
          if (b.toString().length() != 0) {
            list.add(b.toString());
            b = new StringBuilder();
            continue;
          }
          b = new StringBuilder();
          continue;
        }
        if (c == '"' || c == '\'') {
          if (hasClosingQuote(s, c, i + 1)) {
            quote = c;
          } else {
            b.append(c);
          }
          continue;
        }
        b.append(c);
        continue;
      }
      if (c != quote) {
        b.append(c);
        continue;
      }
      quote = '\0';
    }
    if (b.length() > 0) {
      list.add(b.toString());
    }
    return list;
  }

  /**
   * A terminator preceded by a backslash does not count as closing. The loop starts at 1 or later
   * so that i - 1 is a valid index.
   */
  private static boolean hasClosingQuote(String s, char terminator, int pos) {
    for (int i = Math.max(1, pos); i < s.length(); i++) {
      if (s.charAt(i) == terminator && s.charAt(i - 1) != '\\') return true;
    }
    return false;
  }

  /**
   * Quotes each path-separated entry and follows each one with a separator, so the result ends
   * with a separator.
   */
  public static String quotePathList(String files) {
    final StringBuilder buffer = new StringBuilder();
    for (final StringTokenizer st = new StringTokenizer(files, File.pathSeparator); st.hasMoreTokens();) {
      buffer.append(quoteArgument(st.nextToken(), false));
      buffer.append(File.pathSeparator);
    }
    return buffer.toString();
  }

  private final String command;
  private final List arguments;
  private final Properties properties;
  private String stdinText;

  public CommandLine(String[] commandArgs) {
    super();
    this.properties = new Properties();
    // No arguments gives a null command and an immutable empty argument list.
    if (commandArgs.length == 0) {
      this.command = null;
      this.arguments = Collections.EMPTY_LIST;
    } else {
      final String arg = commandArgs[0];
      if (isOption(arg) || isProperty(arg)) {
        command = null;
        arguments = new ArrayList(commandArgs.length);
        for (int i = 0; i < commandArgs.length; i++) {
          final String argument = commandArgs[i];
          parseArgument(argument);
        }
      } else {
        command = arg.trim();
        // The immutable empty list is used only when no further arguments will be added.
        if (commandArgs.length == 1) {
          arguments = Collections.EMPTY_LIST;
        } else {
          arguments = new ArrayList(commandArgs.length - 1);
          for (int i = 1; i < commandArgs.length; i++) {
            final String argument = commandArgs[i];
            parseArgument(argument);
          }
        }
      }
    }
    stdinText = null;
  }

  private void parseArgument(String argument) {
    if (isProperty(argument)) {
      parseProperty(argument.trim());
    } else {
      addArgument(argument.trim());
    }
  }

  /**
   * "-Dname" sets name to "true", and "-Dname='a b'" sets name to a b once the quotes are removed.
   */
  private void parseProperty(final String property) {
    assert (property.startsWith(DEFINE_PREFIX));
    final String args = property.substring(DEFINE_PREFIX.length());
    final int assignPos = args.indexOf('=');
    final String name;
    final String value;
    if (assignPos < 0) {
      name = args;
      value = TRUE_VALUE;
    } else {
      name = args.substring(0, assignPos);
      value = unquote(args.substring(assignPos + 1));
    }
    properties.setProperty(name, value);
  }

  private void addArgument(String argument) {
    arguments.add(argument);
  }

  /**
   * Used by CommandLineBuilder; the given list, text and properties are stored as is, and a
   * non-null stdinText means getInput never reads System.in.
   */
  CommandLine(String command, List arguments, String stdinText, Properties properties) {
    super();
    this.command = command;
    this.arguments = arguments;
    this.stdinText = stdinText;
    this.properties = properties;
  }

  private boolean isProperty(final String arg) {
    if (arg == null) return false;
    return arg.trim().startsWith(DEFINE_PREFIX);
  }

  /**
   * An argument beginning with "-D" is a property, never an option.
   */
  private boolean isOption(final String arg) {
    if (arg == null) return false;
    final String argument = arg.trim();
    return argument.startsWith("-") && !isProperty(argument);
  }

  public String getCommand() {
    return command;
  }

  public List getArguments() {
    return arguments;
  }

  /**
   * Reads and caches all of standard input on first use; later calls return the cached text.
   */
  public String getInput() {
    if (stdinText == null) {
      stdinText = readStream(System.in);
    }
    return stdinText;
  }

  public Properties getProperties() {
    return properties;
  }

  /**
   * Puts the command in front of the arguments when there is one.
   */
  public List getFullArguments() {
    if (command == null) return getArguments();
    final List args = new ArrayList(1 + getArguments().size());
    args.add(command);
    args.addAll(getArguments());
    return args;
  }

  public String toString() {
    final StringBuilder buffer = new StringBuilder();
    if (command != null) {
      buffer.append(command);
      buffer.append(' ');
    }
    // Options are written as given, other arguments through ConsolePrinter.quotePath, and
    // properties follow the arguments.
    for (final Iterator args = arguments.iterator(); args.hasNext();) {
      final String argument = (String) args.next();
      if (isOption(argument)) {
        buffer.append(argument);
      } else {
        buffer.append(ConsolePrinter.quotePath(argument));
      }
      buffer.append(' ');
    }
    for (Iterator iterator = properties.entrySet().iterator(); iterator.hasNext();) {
      final Map.Entry entry = (Map.Entry) iterator.next();
      final String key = (String) entry.getKey();
      final Object value = entry.getValue();
      buffer.append(DEFINE_PREFIX);
      buffer.append(key);
      buffer.append(value);
      buffer.append(' ');
    }
    return buffer.toString().trim();
  }

  /**
   * Reads the whole stream and decodes it as UTF-8, falling back to the platform charset; on a
   * read error it logs and returns an empty string.
   */
  public static String readStream(InputStream in) {
    try {
      final ByteBuffer buf = IO.readWholeStream(in, 128);
      try {
        return new String(buf.array(), buf.position(), buf.limit(), "UTF-8");
      } catch (UnsupportedEncodingException e) {
        return new String(buf.array(), buf.position(), buf.limit());
      }
    } catch (IOException e) {
      Log.getInstance().logException(e, "Cannot read input stream.");
    } finally {
      try {
        in.reset();
      } catch (IOException e) {
        Log.getInstance().logException(e);
      }
    }
    return "";
  }

}
