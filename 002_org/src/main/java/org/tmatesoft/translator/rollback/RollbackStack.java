/*
 * Records undo steps while a task changes files and replays them last in, first out. The recording
 * methods make the change first and push an action only when they created or moved something.
 * rollback() pops and runs every action even after failures, so the stack ends empty, then throws
 * the collected errors.
 */
package org.tmatesoft.translator.rollback;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.TranslatorException;

public class RollbackStack implements Rollback {
  private final Stack stack;

  public RollbackStack() {
    this.stack = new Stack();
  }

  @Override
  public void push(RollbackAction action) {
    stack.push(action);
  }

  @Override
  public void rollback() throws TranslatorException {
    List errors = new ArrayList();
    while (hasPending()) {
      RollbackAction action = (RollbackAction) stack.pop();
      try {
        action.run();
      } catch (Throwable e) {
        errors.add(e);
      }
    }
    if (!errors.isEmpty()) {
      throw combine(errors);
    }
  }

  @Override
  public boolean hasPending() {
    return !stack.isEmpty();
  }

  @Override
  @SneakyThrows
  public void deleteOnRollback(File file) {
    // An existing directory gets no undo step, so rollback deletes only directories created here.
    // A plain file at the path is an error.
    if (file.isFile()) {
      throw ContextException.create("Directory '%s' is obstructed by a file with the same name", file);
    } else if (!file.isDirectory()) {
      FileUtil.ensureDirectory(file);
      push(new DeleteFileAction(file));
    }
  }

  @Override
  @SneakyThrows
  public File prepareDirectory(File path) {
    try {
      if (!path.exists()) {
        FileUtil.ensureDirectoryExists(path);
        push(new DeleteFileAction(path));
      }
    } catch (GitKitException2 e) {
      throw TranslatorException.wrap(e);
    }
    return path;
  }

  /**
   * Moves each child of src into dst, pushing a reverse rename for each move, and skips a child
   * named like dst. With src /r and dst /r/trunk, /r/a becomes /r/trunk/a and trunk stays in
   * place.
   */
  @SneakyThrows
  public void renameChildren(File src, File dst) {
    if (!src.isDirectory()) {
      return;
    }
    Log.check(dst.isDirectory());
    String dstName = dst.getName();
    for (File child : FileUtil.listSortedFiles(src)) {
      String childName = child.getName();
      if (dstName.equals(childName)) {
        continue;
      }
      File newChild = new File(dst, childName);
      try {
        SVNFileUtil.rename(child, newChild);
      } catch (SVNException e) {
        throw TranslatorException.wrap(e);
      }
      push(new RenameAction(newChild, child));
    }
  }

  /**
   * One error is rethrown through TranslatorException.wrap; two or more become a
   * RollbackException.
   */
  private static TranslatorException combine(List errors) {
    if (errors.size() == 1) {
      return TranslatorException.wrap((Throwable) errors.get(0));
    }
    return new RollbackException(errors);
  }
}
