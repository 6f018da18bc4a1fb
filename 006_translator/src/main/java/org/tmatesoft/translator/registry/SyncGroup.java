/*
 * Resolves names to files inside a registry directory taken from a file-scheme RegistryUrl: one
 * file per repository id for settings, one file per name for license records, and a name.lock path
 * beside each entry. Every path is resolved against the registry path made absolute. Several
 * public methods only forward to openStore, openEntry or lockFile under other names.
 */
package org.tmatesoft.translator.registry;

import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.RepositorySettings;
import org.tmatesoft.translator.chook.RepositoryId;
import org.tmatesoft.translator.license.RegistryUrl;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.TranslatorException;

public class SyncGroup {

  @NotNull
  public static SyncGroup create(Config2 context, @NotNull RegistryUrl root) throws TranslatorException {
    // Only roots with the file scheme are accepted, so every SyncGroup holds a root of that
    // scheme.
    if (!RegistryUrl.fileScheme.equals(root.getScheme()))
      throw TranslatorException.create("Invalid registry scheme provided '%s'", root.getScheme());

    return new SyncGroup(context, root);
  }


  @NotNull
  private final Config2 context;
  @NotNull
  private final RegistryUrl config;

  private SyncGroup(@NotNull Config2 context, @NotNull RegistryUrl config) {
    this.context = context;
    this.config = config;
  }

  @NotNull
  public RegistryUrl getConfig() {
    return config;
  }

  private File getDirectory() {
    // A relative registry path is resolved against the process working directory at each call.
    return new File(config.getPath()).getAbsoluteFile();
  }

  private File resolveFile(@NotNull RepositoryId id) {
    File file = getDirectory();
    // The id's string form is used as the file name.
    return new File(file, id.toString());
  }

  @NotNull
  public RepositorySettings openStore(@NotNull RepositoryId id) {
    File file = resolveFile(id);
    return RepositorySettings.open(context, file);
  }

  @NotNull
  public Collection<String> listNames() {
    // Lock files are included here; for a directory holding a, a.lock and b, all three names are
    // returned in the order listSortedFiles gives.
    File files[] = FileUtil.listSortedFiles(getDirectory());
    List<String> names = new ArrayList<String>();
    for (File file : files) {
      names.add(SVNFileUtil.getFileName(file));
    }

    return names;
  }

  @NotNull
  private File childFile(@NotNull String name) {
    return new File(getDirectory(), name);
  }

  @NotNull
  public File lockFile(@NotNull String name) {
    // Only the path is built; the lock file is not created.
    return new File(getDirectory(), name + ".lock");
  }

  @NotNull
  public LicenseRecord openEntry(@NotNull String name) {
    File file = childFile(name);
    return LicenseRecord.open(context, file, name);
  }

  public boolean tryApply(@NotNull RepositorySettings source, @NotNull RepositorySettings expected, @NotNull LicenseRecord entry) {
    return false;
  }

  public void applyChanges(@NotNull RepositorySettings source, @NotNull RepositorySettings expected, @NotNull LicenseRecord entry) {
  }

  /**
   * The names of the entries, lock files left out.
   */
  @NotNull
  public Collection<String> getKeys() {
    List<String> keys = new ArrayList<String>();
    for (String name : listNames()) {
      // Continuing the listNames example, a and b are kept and a.lock is dropped.
      if (!name.endsWith(".lock")) {
        keys.add(name);
      }
    }
    return keys;
  }

  @NotNull
  public LicenseRecord get(@NotNull String key) {
    return openEntry(key);
  }

  /*
   * The names hook2.RegistrationTask and BaseInstaller read a group under: the store of a
   * repository and the entry of a key.
   */

  @NotNull
  public RepositorySettings getConfig(@NotNull RepositoryId id) {
    return openStore(id);
  }

  @NotNull
  public LicenseRecord getRecord(@NotNull String name) {
    return openEntry(name);
  }

  /**
   * hook2.SyncTask's name of openEntry(name).
   */
  @NotNull
  public LicenseRecord findLicense(@NotNull String name) {
    return openEntry(name);
  }

  /**
   * daemon.CommitterCheck's name of lockFile(name).
   */
  @NotNull
  public File lockFor(@NotNull String name) {
    return lockFile(name);
  }
}
