/*
 * Carries a GitKitException2 through code that may only throw IOException, such as RevWalk
 * iteration, so callers can recover it with getFailure.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.error.GitKitException2;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class TranslationException extends IOException {

  @NotNull
  private final GitKitException2 failure;

  public TranslationException(@NotNull GitKitException2 cause) {
    super(cause);
    this.failure = cause;
  }

  @NotNull
  public GitKitException2 getFailure() {
    return this.failure;
  }

}
