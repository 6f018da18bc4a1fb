/*
 * Submodule statuses, each with a one-character symbol; SWITCHED, NO_HEAD and URL_MISMATCH all
 * share '+'.
 */
package com.miratra.svngitkit.core.fetch;

public enum SubmoduleState {

  NOT_INITIALIZED('-'),
  OK(' '),
  SWITCHED('+'),
  NO_HEAD('+'),
  URL_MISMATCH('+'),
  UNKNOWN('?');

  private final char symbol;

  SubmoduleState(char symbol) {
    this.symbol = symbol;
  }

  public char getSymbol() {
    return symbol;
  }
}
