/*
 * An immutable pair of an SVN property name and its SVNPropertyValue, both fixed at construction
 * without any null check.
 */
package com.miratra.svngitkit.core.internal;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class NamedProperty {
  private final String name;
  private final SVNPropertyValue value;

  public NamedProperty(String name, SVNPropertyValue value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public SVNPropertyValue getValue() {
    return value;
  }
}
