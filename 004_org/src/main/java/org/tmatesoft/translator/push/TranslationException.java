package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.errors.GitKitException;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class TranslationException extends IOException {

  @NotNull
  private final GitKitException failure;

  public TranslationException(@NotNull GitKitException cause) {
    super(cause);
    this.failure = cause;
  }

  @NotNull
  public GitKitException getFailure() {
    return this.failure;
  }

}
