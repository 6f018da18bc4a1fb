/*
 * An IOException subtype with no message that only code in this package can create.
 */
package com.miratra.svngitkit.core.internal;

import java.io.IOException;

public class ChangeResult extends IOException {
  private static final long serialVersionUID = 1L;

  ChangeResult() {
    super();
  }
}
