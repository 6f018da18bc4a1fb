/*
 * Holds the author, committer, message and commit id of one change, any of which may be null, and
 * renders the two identities and their dates as display strings.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.Nullable;

public class ChangeContext {

  @Nullable
  private final PersonIdent author;
  @Nullable
  private final PersonIdent committer;
  @Nullable
  private final String message;
  @Nullable
  private final CommitId commitKey;

  public ChangeContext(@Nullable PersonIdent author, @Nullable PersonIdent committer, @Nullable String message, @Nullable CommitId commitKey) {
    this.author = author;
    this.committer = committer;
    this.message = message;
    this.commitKey = commitKey;
  }

  @Nullable
  public PersonIdent getAuthor() {
    return this.author;
  }

  @Nullable
  public PersonIdent getCommitter() {
    return this.committer;
  }

  @Nullable
  public String getMessage() {
    return this.message;
  }

  @Nullable
  public CommitId getCommitKey() {
    return this.commitKey;
  }

  @Nullable
  public String getAuthorString() {
    return formatIdent(this.author);
  }

  @Nullable
  public String getCommitterString() {
    return formatIdent(this.committer);
  }

  /**
   * Gives "name <email>", putting an empty string in place of a null name or email, so a name
   * "dev" with no email becomes "dev <>"; a null ident gives null rather than an empty string.
   */
  @Nullable
  public static String formatIdent(@Nullable PersonIdent ident) {
    if (ident == null) {
      return null;
    } else {
      String name = ident.getName();
      String email = ident.getEmailAddress();
      return String.format("%s <%s>", name == null ? "" : name, email == null ? "" : email);
    }
  }

  @Nullable
  public String getAuthorDate() {
    return formatDate(this.author);
  }

  @Nullable
  public String getCommitterDate() {
    return formatDate(this.committer);
  }

  /**
   * A null ident or an ident with no date both give null.
   */
  public static String formatDate(PersonIdent ident) {
    if (ident == null) {
      return null;
    } else {
      Date date = ident.getWhen();
      if (date == null) {
        return null;
      } else {
        // A new formatter is built on each call and set to the ident's own zone, so the time
        // prints as recorded with its offset, such as "+0200", not in the default zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        df.setTimeZone(ident.getTimeZone());
        return df.format(date);
      }
    }
  }


}
