package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.internal.RefNameUtil;
import com.miratra.svngitkit.core.model.RefName;

/**
 * Identity of a ref is its name together with its type, so a branch and a tag with the same name
 * are different keys.
 */
public class RefKey {
  public static RefKey of(RefName name, RefType type) {
    return new RefKey(name, type);
  }

  private final RefName name;
  private final RefType type;

  private RefKey(RefName name, RefType type) {
    this.name = name;
    this.type = type;
  }

  public RefName getName() {
    return name;
  }

  public String getShortName() {
    return RefNameUtil.shorten(name.getFullName());
  }

  public boolean isBranch() {
    return type == RefType.BRANCH;
  }

  public boolean isTag() {
    return type == RefType.TAG;
  }

  public boolean isShelf() {
    return type == RefType.SHELF;
  }

  public RefType getType() {
    return type;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    final RefKey other = (RefKey)obj;

    if (!name.equals(other.name)) {
      return false;    
    }
    if (type != other.type) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = name.hashCode();
    result = 31 * result + type.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // Prints the lower-case type and quoted name, for example <branch 'x'>.
    return "<" + type.toString().toLowerCase() + " '" + name + '\'' + '>';
  }

  public String describe() {
    return type.toString().toLowerCase() + " '" + name + '\'';
  }
}
