/*
 * Holds daemon tasks in an unbounded FIFO queue. Producers call enqueue; a worker calls dequeue,
 * which waits for a task and runs it on the calling thread. isIdle combines the queue size with
 * the running flag, so it reports both pending and in-progress work. The inline and deferred
 * checks scan queued tasks without removing them.
 */
package org.tmatesoft.translator.daemon;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * Blocking queue of daemon tasks; a task is run by the thread that dequeues it.
 */
class TaskFutureQueue {

  private final BlockingQueue queue = new LinkedBlockingQueue();
  /**
   * True only while dequeue is executing a task.
   */
  private final AtomicBoolean running = new AtomicBoolean(false);
  
  public boolean isIdle() {
    return queue.size() == 0 && !running.get();
  }
  
  public void enqueue(TaskFuture task) throws TranslatorException {
    try {
      queue.put(task);
    } catch (InterruptedException e) {
      throw TranslatorException.wrap(e);
    }
  }
  
  @SuppressWarnings("unchecked")
  public TaskFuture dequeue(long timeout) throws TranslatorException {
    try {
      // A negative timeout means a 15000 ms default wait. Zero polls once without waiting.
      if (timeout < 0) {
        timeout = 15000L;
      }
      
      TaskFuture task = (TaskFuture) queue.poll(timeout, TimeUnit.MILLISECONDS);
      // Set before run, so isIdle stays false while the removed task executes.
      running.set(task != null);
      
      if (task != null) {
        // FutureTask.run catches what the task throws and stores it in the future, so execution
        // always reaches the reset below.
        task.run();
      }
      
      running.set(false);
      
      // null means the timeout passed with no task available.
      return task;
    } catch (InterruptedException e) {
      throw TranslatorException.wrap(e);
    }
  }
  
  public boolean awaitTask(TaskFuture task, long timeout) throws InterruptedException {
    return task.awaitResult(timeout);
  }
  
  public boolean hasInlineTasks() {
    // The queue's iterator is weakly consistent, so a task added or taken during the scan may or
    // may not be seen.
    synchronized (queue) {
      final Iterator iterator = queue.iterator();
      while (iterator.hasNext()) {
        final TaskFuture future = (TaskFuture) iterator.next();
        
        if (future.isInline()) {
          return true;
        }
      }
      
      return false;
    }
  }
  
  public boolean hasDeferredTasks() {
    synchronized (queue) {
      final Iterator iterator = queue.iterator();
      while (iterator.hasNext()) {
        final TaskFuture future = (TaskFuture) iterator.next();
        
        if (future.isDeferred()) {
          return true;
        }
      }
      
      return false;
    }
  }

}
