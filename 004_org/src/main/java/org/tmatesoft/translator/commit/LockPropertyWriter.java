package org.tmatesoft.translator.commit;

import com.miratra.svngitkit.core.internal.filter.DeltaEditor;
import com.miratra.svngitkit.core.fetch.RefChangeListener;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.BranchBinding;

import lombok.SneakyThrows;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.SVNCapability;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.util.Version;

class LockPropertyWriter implements RefChangeListener {
   private final String lockName;
   private final CommitId commitId;
   private final BranchBinding path;
   private final long revision;
   private SVNRepository repository;
   final SvnCommitter owner;

   LockPropertyWriter(SvnCommitter owner, CommitId commitId, BranchBinding path, long revision) {
      this.owner = owner;
      // The plain key is the product name followed by ":lock". Per-commit keys add ":" and the
      // commit id.
      lockName = Version.getInstance().getName() + ":lock";
      this.commitId = commitId;
      this.path = path;
      this.revision = revision;
   }

   private SVNRepository getRepository() {
      // Created on first use and reused by both the check and the property writer.
      if (repository == null)
         repository = owner.svnAccess.createRepository();
      return repository;
   }

   @SneakyThrows
   private void writeLockProperties(DeltaEditor editor, String path,
                                    SVNRepository repository, boolean removeOthers) {
      // A file-protocol repository, or one without inherited-props support, takes the else branch,
      // which only removes the plain lock property.
      if (!isFileRepository(repository) && supportsInheritedProps(repository)) {
         if (removeOthers) {
            SVNProperties props = new SVNProperties();
            // Fills props with the directory's properties at the expected revision. Passing a null
            // entry handler means no entries are collected.
            repository.getDir(path, revision, props, (ISVNDirEntryHandler) null);
            for (Map.Entry<String, SVNPropertyValue> prop : props.asMap().entrySet()) {
               String key = prop.getKey();
               // Matches the plain key and any per-commit key, for example name:lock and
               // name:lock:<id>.
               boolean isLockName = key.startsWith(lockName + ":") || key.equals(lockName);
               if (isLockName)
                  editor.changeDirProperty(key, null);
            }
         }
         // The timestamp is local time with millisecond precision and no zone.
         editor.changeDirProperty(lockName + ":" + commitId,
                 SVNPropertyValue.create(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date())));
      } else {
         editor.changeDirProperty(lockName, null);
      }
   }

   private boolean isFileRepository(SVNRepository repository) {
      return "file".equals(repository.getLocation().getProtocol());
   }

   @SneakyThrows
   private boolean supportsInheritedProps(SVNRepository repository) {
      return repository.hasCapability(SVNCapability.INHERITED_PROPS);
   }

   @Override
   @SneakyThrows
   public boolean shouldProcess(DeltaEditor editor) {
      // compare the path's entry at HEAD with the expected revision; the session is closed afterwards
      SVNRepository repository = getRepository();
      try {
         SVNDirEntry dir = repository.info(path.getPath(), SVNRevision.HEAD.getNumber());
         // Returns true whenever checkUpToDate returns normally.
         owner.checkUpToDate(dir, path, revision);
         return true;
      } finally {
         // The session is closed even when the check throws.
         repository.closeSession();
      }
   }

   @Override
   public void onRefCreated(DeltaEditor editor, String path) {
   }

   @Override
   public void onRefUpdated(DeltaEditor editor, String path) {
   }

   @Override
   public void onRefDeleted(DeltaEditor editor, String path) {
   }

   @Override
   public void onTagCreated(DeltaEditor editor, String path) {
      // With the flag off, creating a tag writes no lock property.
      if (!owner.useSubGitLock)
         return;
      //noinspection ConstantConditions
      writeLockProperties(editor, path, getRepository(), true);
   }

   @Override
   public void onTagUpdated(DeltaEditor editor, String path) {
   }

   @Override
   public void onTagDeleted(DeltaEditor editor, String path) {
   }

   @Override
   public void onNoteAdded(DeltaEditor editor, String path) {
   }

   @Override
   public void onNoteRemoved(DeltaEditor editor, String path) {
   }
}
