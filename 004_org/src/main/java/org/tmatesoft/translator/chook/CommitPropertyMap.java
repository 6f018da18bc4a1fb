/*
 * Turns a text spec naming commit attributes into a map from output key to attribute name, and
 * later fills that map with real values for one change. The spec lists items separated by commas
 * or whitespace. Each item is either a bare attribute name (author, committer, date, log, commit
 * or svnUser) or "key=name". A bare name gets a default key made of the script-name prefix plus
 * the name. extract then reads the named attributes from a ChangeContext and a separately passed
 * SVN user name.
 */
package org.tmatesoft.translator.chook;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.miratra.svngitkit.core.fetch.CommitId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.ChangeContext;
import org.tmatesoft.translator.util.Version;

public class CommitPropertyMap {

  /**
   * Computed once when the class loads, from the script name plus a colon; all PREFIXED_* keys
   * build on it.
   */
  private static final String keyPrefix = Version.getInstance().getScriptName() + ":";
  public static final String PREFIXED_AUTHOR = keyPrefix + "author";
  public static final String PREFIXED_COMMITTER = keyPrefix + "committer";
  public static final String PREFIXED_DATE = keyPrefix + "date";
  public static final String PREFIXED_LOG = keyPrefix + "log";
  public static final String PREFIXED_COMMIT = keyPrefix + "commit";
  public static final String PREFIXED_SVN_USER = keyPrefix + "svnUser";
  public static final String AUTHOR = "author";
  public static final String COMMITTER = "committer";
  public static final String DATE = "date";
  public static final String LOG = "log";
  public static final String COMMIT = "commit";
  public static final String SVN_USER = "svnUser";

  /**
   * Group 2 is the optional custom key before the last '=', and group 3 is the attribute name.
   * Because (.+) is greedy, "a=b=log" yields key "a=b".
   */
  private static final String PATTERN = "^((.+)=)?(author|committer|date|log|commit|svnUser)$";

  private final Map<String, String> properties;

  @NotNull
  public static CommitPropertyMap parse(@Nullable String literal) {
    Map<String, String> properties = new HashMap<String, String>();
    if (literal == null) {
      return new CommitPropertyMap(properties);
    }
    String trimmed = literal.trim();
    // Commas become spaces, and then the string is split on each single whitespace char. "author,
    // log" becomes ["author", "", "log"]; the empty chunk fails the pattern and is skipped, as
    // does any unknown name.
    String[] chunks = trimmed.replace(',', ' ').split("\\s");
    Pattern p = Pattern.compile(PATTERN);
    for (String chunk : chunks) {
      Matcher m = p.matcher(chunk);
      if (m.matches()) {
        String mapTo = m.group(3);
        // "myKey=log" maps myKey to log, while a bare "log" maps keyPrefix + "log" to log. A
        // repeated key keeps the value from the last chunk.
        String prop = m.group(2) == null ? keyForName(mapTo) : m.group(2);
        if (prop != null && mapTo != null) {
          properties.put(prop, mapTo);
        }
      }
    }
    return new CommitPropertyMap(properties);
  }

  /**
   * Returns the default prefixed key for a bare attribute name, or null for a name outside the six
   * known ones.
   */
  @Nullable
  private static String keyForName(String name) {
    if (AUTHOR.equals(name)) {
      return PREFIXED_AUTHOR;
    } else if (COMMITTER.equals(name)) {
      return PREFIXED_COMMITTER;
    } else if (DATE.equals(name)) {
      return PREFIXED_DATE;
    } else if (LOG.equals(name)) {
      return PREFIXED_LOG;
    } else if (COMMIT.equals(name)) {
      return PREFIXED_COMMIT;
    } else if (SVN_USER.equals(name)) {
      return PREFIXED_SVN_USER;
    }
    return null;
  }

  /**
   * Keeps a reference to the caller's map rather than a copy, so later changes to that map affect
   * extract.
   */
  public CommitPropertyMap(Map<String, String> properties) {
    this.properties = properties;
  }

  /**
   * Builds a new map from each configured key to the matching value of the change. An attribute
   * whose value is null is left out instead of being stored as null. With a null push, only
   * svnUser keys can appear in the result.
   */
  public Map<String, String> extract(ChangeContext push, String svnUser) {
    Map<String, String> results = new HashMap<String, String>();
    for (String key : properties.keySet()) {
      String prop = properties.get(key);
      if (push != null) {
        if (AUTHOR.equals(prop)) {
          String value = push.getAuthorString();
          if (value != null) {
            results.put(key, value);
          }
        } else if (COMMITTER.equals(prop)) {
          String value = push.getCommitterString();
          if (value != null) {
            results.put(key, value);
          }
        } else if (DATE.equals(prop)) {
          // The "date" attribute is the author date, not the committer date.
          String value = push.getAuthorDate();
          if (value != null) {
            results.put(key, value);
          }
        } else if (LOG.equals(prop)) {
          String value = push.getMessage();
          if (value != null) {
            results.put(key, value);
          }
        } else if (COMMIT.equals(prop)) {
          CommitId value = push.getCommitKey();
          if (value != null) {
            results.put(key, value.toString());
          }
        }
      }
      // Checked outside the push test, so the SVN user still comes through when no ChangeContext
      // is given.
      if (SVN_USER.equals(prop)) {
        if (svnUser != null) {
          results.put(key, svnUser);
        }
      }
    }
    return results;
  }
}
