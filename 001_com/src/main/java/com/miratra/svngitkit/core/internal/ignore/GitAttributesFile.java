/*
 * Keeps the lines of one attributes file in an EntryIndex. Parsed rules are stored as
 * AttributeEntry objects and every other line as a literal, so toText can rebuild the text. load
 * splits the input at each newline and parses every piece with parseLine. matchAttributes visits
 * matching entries from last to first, expands the binary macro, and gives the handler the first
 * setting found for each attribute name until the handler says it is finished.
 */
package com.miratra.svngitkit.core.internal.ignore;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.errors.InvalidPatternException;
import org.jetbrains.annotations.Nullable;

/**
 * Parses attribute lines and matches paths against them.
 */
public class GitAttributesFile {

  public static final String BINARY = "binary";

  /**
   * Macro name mapped to the settings it expands to.
   */
  private static final Map<String, List<AttrSetting>> BINARY_RULES;

  static {
    BINARY_RULES = new HashMap<String, List<AttrSetting>>();
    List<AttrSetting> binary = new ArrayList<AttrSetting>();
    binary.add(new AttrSetting("diff", AttrValue.UNSET));
    binary.add(new AttrSetting("merge", AttrValue.UNSET));
    binary.add(new AttrSetting("text", AttrValue.UNSET));
    BINARY_RULES.put(BINARY, binary);
  }

  private final EntryIndex matcher = new EntryIndex();

  public final List<String> getPatterns() {
    return matcher.getPaths();
  }

  public boolean isEmpty() {
    return matcher.isEmpty();
  }

  public boolean matchAttributes(String pattern, Handler filter,
                                 @Nullable Set<String> deleted)
  {
    String name = org.eclipse.jgit.util.b.b(pattern);

    // A caller-supplied set keeps names decided in an earlier call decided; without one, a fresh
    // set is used.
    if (deleted == null)
      deleted = new HashSet<String>();

    List<?> entries = matcher.findEntries(name);
    // Going backwards makes later lines win. For lines "*.c text" then "a.c -text", path a.c
    // reaches -text first and records text, so the earlier text=SET is skipped.
    for (int i = entries.size() - 1; i >= 0; i--) {
      AttributeEntry matchedPattern = matchPattern(name, entries.get(i));
      if (matchedPattern == null)
        continue;

      // A mutable copy lets expansions be prepended without touching the entry's own array.
      List<AttrSetting> attributes = new LinkedList<AttrSetting>(Arrays.asList(matchedPattern.attributes));

      while (!attributes.isEmpty()) {
        AttrSetting attribute = attributes.remove(0);
        String property = attribute.getKey();
        List<AttrSetting> addition = BINARY_RULES.get(property);

        // The expansion goes to the front, so diff, merge and text are handled next as UNSET. The
        // binary setting itself never reaches the handler and never enters deleted.
        if (addition != null) {
          // "binary" expands to "-diff -merge -text"
          attributes.addAll(0, addition);
        } else if (deleted.add(property)) {
          filter.accept(attribute);
          if (filter.isFinished()) {
            // false means the handler stopped early; true means all matching entries were
            // consumed.
            return false;
          }
        }
      }
    }
    return true;
  }

  public void load(Reader input) {
    try {
      reset();

      int i;
      StringBuilder lineBuilder = new StringBuilder();
      // Each line keeps its newline so toText reproduces the input. The last piece, possibly
      // empty, is added after end of input.
      while ((i = input.read()) != -1) {
        char ch = (char) i;
        lineBuilder.append(ch);
        if (ch == '\n') {
          String line = lineBuilder.toString();
          addLine(line);
          lineBuilder = new StringBuilder();
        }
      }
      String line = lineBuilder.toString();
      addLine(line);
    } catch (Throwable t) {
      // The original throwable is thrown unchanged, including a checked IOException that load does
      // not declare.
      throw rethrow(t);
    }
  }

  public String toText() {
    StringBuilder buffer = new StringBuilder();
    for (Object match : matcher.getEntries()) {
      if (match instanceof AttributeEntry) {
        AttributeEntry entry = (AttributeEntry) match;
        buffer.append(entry.line);
      } else {
        buffer.append(match.toString());
      }
    }
    return buffer.toString();
  }

  private void reset() {
    matcher.clear();
  }

  private void addLine(String line) throws IOException {
    AttributeEntry entry = GitAttributesFile.parsePattern(line);
    if (entry != null) {
      matcher.addEntry(entry);
    } else {
      matcher.addLiteral(line);
    }
  }

  public static String parseLine(String line, List<AttrSetting> attributes) {
    String key = null;
    // Tabs become spaces, and splitting on single spaces leaves empty tokens for runs of spaces,
    // which are skipped. For "*.txt  text eol=lf" the key is "*.txt" and the settings are text=SET
    // and eol=lf.
    String[] tokens = line.replace('\t', ' ').split(" ");
    for (int i = 0; i < tokens.length; i++) {
      String token = tokens[i].trim();

      if (i == tokens.length - 1)
        token = token.trim();

      if (token.length() == 0)
        continue;

      if (key == null) {
        // Comment lines and conflict markers make the whole line a non-rule, so it is stored as a
        // literal.
        if (!isRuleLine(token))
          return null;
        key = token;
      } else {
        AttrSetting setting = parseAttribute(token);
        if (setting == null)
          return null;
        attributes.add(setting);
        // each key-value pair must be valid,
        // otherwise, the pattern is deactivated
      }
    }
    // A blank line leaves key null and is likewise stored as a literal.
    return key;
  }

  @Nullable
  private static AttrSetting parseAttribute(String pair) {
    // "!x" gives an unspecified value, "-x" gives UNSET, bare "x" gives SET, and "x=v" splits at
    // the first '=', so "eol=a=b" gives the value "a=b".
    if (pair.startsWith("!")) {
      return createAttribute(pair.substring(1), (AttrValue) null);
    } else if (pair.startsWith("-")) {
      return createAttribute(pair.substring(1), AttrValue.UNSET);
    } else {
      int n = pair.indexOf("=");
      return n == -1 ? createAttribute(pair, AttrValue.SET)
          : createAttribute(pair.substring(0, n), AttrValue.of(pair.substring(n + 1)));
    }
  }

  @Nullable
  private static AttributeEntry parsePattern(String line) throws IOException {
    List<AttrSetting> attrList = new ArrayList<AttrSetting>();

    String key = parseLine(line, attrList);
    if (key == null)
      return null;

    try {
      return new AttributeEntry(
          key,
          attrList.toArray(new AttrSetting[attrList.size()]),
          line);
    } catch (Exception e) {
      // Any failure while building the entry is wrapped in an IOException, which load rethrows.
      throw new IOException(e);
    }
  }

  private static boolean isRuleLine(String line) {
    // ensure basic conflict markers do not match as well
    return !line.startsWith("#")
        && !line.startsWith("<<<<<<<")
        && !line.startsWith("=======")
        && !line.startsWith(">>>>>>>");
  }

  @Nullable
  private static AttrSetting createAttribute(String key, @Nullable AttrValue value) {
    if (!isValidName(key))
      return null;

    return new AttrSetting(key, value);
  }

  private static boolean isValidName(String key) {
    // A name must be non-empty, must not start with '-', and may use only ASCII letters, digits,
    // '-', '.' and '_'. So "foo.bar" passes and "a/b" fails.
    if (key.length() == 0)
      return false;

    if (key.charAt(0) == '-')
      return false;

    for (int i = 0; i < key.length(); i++) {
      char ch = key.charAt(i);

      if (ch != '-'
          && ch != '.'
          && ch != '_'
          && !('0' <= ch && ch <= '9')
          && !('a' <= ch && ch <= 'z')
          && !('A' <= ch && ch <= 'Z'))
        return false;
    }
    return true;
  }

  @Nullable
  private static AttributeEntry matchPattern(String path, Object match) {
    // A leading slash is dropped before matching.
    if (path.startsWith("/"))
      path = path.substring(1);

    if (!(match instanceof AttributeEntry))
      return null;

    AttributeEntry attributeEntry = (AttributeEntry) match;

    // Patterns containing '/' are matched against the whole path; others against the path after it
    // passes through a helper.
    String p = attributeEntry.path.contains("/") ? path : org.eclipse.jgit.util.b.a(path);
    if (!attributeEntry.matcher.matches(p))
      return null;

    return attributeEntry;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

}
