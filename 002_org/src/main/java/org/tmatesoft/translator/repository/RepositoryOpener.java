/*
 * Resolves a File to a RepositoryLocation. A missing or effectively empty path goes straight to
 * RepositoryLocator.locate. For a non-empty directory the locator's result is accepted when its
 * files check out, else a second layout is tried by its config file, else an error is thrown. Any
 * other existing path is rejected as not a directory.
 */
package org.tmatesoft.translator.repository;

import java.io.File;

import lombok.SneakyThrows;

import org.tmatesoft.translator.subgit.SubGitLayout;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryOpener {

  @SneakyThrows
  public static RepositoryLocation open(final File file){
    // A missing or effectively empty path skips all validation.
    if(file.exists() && !FileUtil.isEffectivelyEmpty(file)){
      if(file.isDirectory()){
        TranslatorException err = null;
        try{
          final RepositoryLocation result = RepositoryLocator.locate(file);
          final File configFile = result.getConfigFile();
          final File uuid = result.getUuidFile();
          final File format = new File(uuid.getParentFile(),"format");
          // The locator's result counts when its config file, or both the uuid file and the format
          // file next to it, are readable.
          if(FileUtil.isReadableFile(configFile) || (FileUtil.isReadableFile(uuid) && FileUtil.isReadableFile(format))){
            return result;
          }
        }catch(TranslatorException e){
          // Kept so that, if the second layout also lacks a readable config file, the locator's
          // error is rethrown rather than the generic message.
          err = e;
        }
        final RepositoryLocation result = SubGitLayout.locate(file);
        if(FileUtil.isReadableFile(result.getConfigFile())){
          return result;
        }
        if(err != null){
          throw err;
        }
        throw ContextException.withMessage("'%s' is not a valid configured location; %s configuration file is missing.", file, Version.getInstance().getName() + ".conf");
      }
      // The path exists and is not empty, but is not a directory.
      throw TranslatorException.of("'%s' is not a directory.", file);
    }
    return RepositoryLocator.locate(file);
  }
}
