package org.tmatesoft.translator.commitmessage;

/**
 * Name and email of a commit author or committer. Equal values are interned by PersonCache, so
 * equality covers both fields; either may be null.
 */
public class AuthorIdentity {
  private final String name;
  private final String email;

  public AuthorIdentity(String name, String email) {
    this.name = name;
    this.email = email;
  }

  public String getName() {
    return name;
  }

  public String getEmail() {
    return email;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
    // AuthorIdentity.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AuthorIdentity other = (AuthorIdentity) o;
    if (name != null ? !name.equals(other.name) : other.name != null) {
      return false;
    }
    return email != null ? email.equals(other.email) : other.email == null;
  }

  @Override
  public int hashCode() {
    // A null field counts as 0, which agrees with equals treating two nulls as equal. For example,
    // both fields null give 0.
    int result = name != null ? name.hashCode() : 0;
    return 31 * result + (email != null ? email.hashCode() : 0);
  }

  @Override
  public String toString() {
    // Null fields print as the word null, e.g. "null <null>".
    return name + " <" + email + ">";
  }
}
