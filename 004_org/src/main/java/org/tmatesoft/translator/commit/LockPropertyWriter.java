package org.tmatesoft.translator.commit;

import com.miratra.svngitkit.core.internal.editor.CommitEditor;
import com.miratra.svngitkit.core.model.EditorCallback;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.model.SvnPath;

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

class LockPropertyWriter implements EditorCallback {
   private final String lockName;
   private final CommitId commitId;
   private final SvnPath path;
   private final long revision;
   private SVNRepository repository;
   final SvnCommitter owner;

   LockPropertyWriter(SvnCommitter owner, CommitId commitId, SvnPath path, long revision) {
      this.owner = owner;
      lockName = Version.getInstance().getName() + ":lock";
      this.commitId = commitId;
      this.path = path;
      this.revision = revision;
   }

   private SVNRepository getRepository() {
      if (repository == null)
         repository = owner.svnAccess.createRepository();
      return repository;
   }

   private void writeLockProperties(CommitEditor editor, String path,
                                    SVNRepository repository, boolean removeOthers) {
      if (!isFileRepository(repository) && supportsInheritedProps(repository)) {
         if (removeOthers) {
            SVNProperties props = new SVNProperties();
            repository.getDir(path, revision, props, (ISVNDirEntryHandler) null);
            for (Map.Entry<String, SVNPropertyValue> prop : props.asMap().entrySet()) {
               String key = prop.getKey();
               boolean isLockName = key.startsWith(lockName + ":") || key.equals(lockName);
               if (isLockName)
                  editor.changeDirProperty(key, null);
            }
         }
         editor.changeDirProperty(lockName + ":" + commitId,
                 SVNPropertyValue.create(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date())));
      } else {
         editor.changeDirProperty(lockName, null);
      }
   }

   private boolean isFileRepository(SVNRepository repository) {
      return "file".equals(repository.getLocation().getProtocol());
   }

   private boolean supportsInheritedProps(SVNRepository repository) {
      return repository.hasCapability(SVNCapability.INHERITED_PROPS);
   }

   public boolean beforeEdit(CommitEditor editor) {
      // compare the path's entry at HEAD with the expected revision; the session is closed afterwards
      SVNRepository repository = getRepository();
      try {
         SVNDirEntry dir = repository.info(path.getPath(), SVNRevision.HEAD.getNumber());
         owner.checkUpToDate(dir, path, revision);
         return true;
      } finally {
         repository.closeSession();
      }
   }

   @Override
   public void onAddDirectory(CommitEditor editor, String path) {
   }

   @Override
   public void onOpenDirectory(CommitEditor editor, String path) {
   }

   @Override
   public void onDeleteDirectory(CommitEditor editor, String path) {
   }

   @Override
   public void onCloseDirectory(CommitEditor editor, String path) {
      if (!owner.legacyMode)
         return;
      //noinspection ConstantConditions
      writeLockProperties(editor, path, getRepository(), true);
   }

   @Override
   public void onAddFile(CommitEditor editor, String path) {
   }

   @Override
   public void onOpenFile(CommitEditor editor, String path) {
   }

   @Override
   public void onDeleteFile(CommitEditor editor, String path) {
   }

   @Override
   public void onCloseFile(CommitEditor editor, String path) {
   }
}
