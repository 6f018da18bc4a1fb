/*
 * Pluggable checks for platform support, ref syncing, the JGit FS instance and per-path read and
 * write permission; DEFAULT2 is a shared default.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.GitContext;

import java.io.File;

import org.eclipse.jgit.util.FS;

public interface FileSystemPolicy {

  FileSystemPolicy DEFAULT2 = new DefaultFileSystemPolicy();

  boolean isSupported();

  boolean syncRef(GitContext context, String name, String value, boolean ff);

  FS getFileSystem();

  boolean allowsRead(File path);

  boolean allowsWrite(File path);
}
