/*
 * Holds one reference command together with the commit translator that owns it, plus a set of refs
 * that callers attach later through setRefs; the set stays null until then.
 */
package org.tmatesoft.translator.command2;

import java.util.Set;

class ReferenceCommandContext {

  final CommitTranslator owner;

  private final ReferenceCommand command;

  private Set refs;

  public ReferenceCommandContext(CommitTranslator owner, ReferenceCommand command) {
    this.owner = owner;
    this.command = command;
  }

  public Set getRefs() {
    return refs;
  }

  public void setRefs(Set refs) {
    this.refs = refs;
  }

  public ReferenceCommand getCommand() {
    return command;
  }
}
