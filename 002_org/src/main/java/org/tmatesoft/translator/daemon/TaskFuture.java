/*
 * Wraps a daemon task callable in a FutureTask and classifies it by its concrete type.
 * SendAllTask, PushTask and SendTask count as inline; RecoveryTask, SendTask and PushTask count as
 * deferred. awaitResult waits a bounded time for completion and, when the task threw, passes the
 * unwrapped or wrapped error to setException. The override of setException also records that
 * error, so getFailure can return it.
 */
package org.tmatesoft.translator.daemon;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.tmatesoft.translator.util.TranslatorException;

class TaskFuture extends FutureTask {
  
  /**
   * Kept so the task type can be tested, since FutureTask does not expose its callable.
   */
  private final Callable callable;
  
  /**
   * Guarded by this. It stays null until setException runs.
   */
  private Throwable failure;
  
  public TaskFuture(Callable callable) {
    super(callable);
    this.callable = callable;
  }
  
  public boolean isInline() {
    if (callable instanceof SendAllTask) {
      return true;
    }
    if (callable instanceof PushTask) {
      return true;
    }
    if (callable instanceof SendTask) {
      return true;
    }
    return false;
  }
  
  public boolean isDeferred() {
    if (callable instanceof RecoveryTask) {
      return true;
    }
    if (callable instanceof SendTask) {
      return true;
    }
    if (callable instanceof PushTask) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns true once the task has finished, whether normally or with an error, and false only if
   * the timeout passes first. An interrupt propagates to the caller.
   */
  public boolean awaitResult(long timeoutMs) throws InterruptedException {
    try {
      get(timeoutMs, TimeUnit.MILLISECONDS);
      return true;
    } catch (ExecutionException e) {
      // A TranslatorException found in the cause chain is stored as is, so callers see the
      // original error rather than a wrapper.
      final TranslatorException translatorError = findTranslatorError(e);
      
      if (translatorError != null) {
        // The future has already completed, so FutureTask ignores this call for its own result.
        // The override still stores the found error in failure.
        setException(translatorError);
      } else {
        setException(TranslatorException.wrap(e));
      }
      
      return true;
    } catch (TimeoutException e) {
      return false;
    }
  }
  
  @Override
  protected void setException(Throwable failure) {
    super.setException(failure);
    
    // Written under the monitor so that getFailure, called from another thread, sees the stored
    // value.
    synchronized (this) {
      this.failure = failure;
    }
  }
  
  public Throwable getFailure() {
    synchronized (this) {
      return failure;
    }
  }
  
  // Walks the cause chain, stopping when a cause repeats.
  private TranslatorException findTranslatorError(ExecutionException e) {
    final Set seen = new HashSet();
    
    Throwable current = e;
    
    // Example: an ExecutionException caused by a RuntimeException, which is caused by a
    // TranslatorException, returns the TranslatorException on the third step. A chain with no
    // TranslatorException ends at a null cause and returns null.
    while (current != null) {
      if (current instanceof TranslatorException) {
        return (TranslatorException) current;
      }
      
      seen.add(current);
      current = current.getCause();
      
      // Stops when a cause points back to a throwable already visited, which prevents an endless
      // loop on a cyclic chain.
      if (seen.contains(current)) {
        break;
      }
    }
    
    return null;
  }

}
