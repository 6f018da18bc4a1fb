/*
 * Wraps a TranslatorException as a GitKitException2 so it can travel inside TranslationException.
 * The original exception stays reachable through getTranslatorException after both layers are
 * unwrapped.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.error.GitKitException2;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.TranslatorException;

public class TranslatorCauseException extends GitKitException2 {

  @NotNull
  private final TranslatorException translatorException;

  public TranslatorCauseException(@NotNull TranslatorException e) {
    super(e);
    this.translatorException = e;
  }

  @NotNull
  public TranslatorException getTranslatorException() {
    return this.translatorException;
  }


}
