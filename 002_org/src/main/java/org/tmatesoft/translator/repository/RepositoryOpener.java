package org.tmatesoft.translator.repository;

import java.io.File;

import lombok.SneakyThrows;

import org.tmatesoft.translator.subgit.SubGitLayout;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.util.AppInfo;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.TranslationException;

public class RepositoryOpener {

  @SneakyThrows
  public static RepositoryLocation open(final File file){
    if(file.exists() && !FileUtil.isEmptyDirectory(file)){
      if(file.isDirectory()){
        TranslationException err = null;
        try{
          final RepositoryLocation result = RepositoryLocator.locate(file);
          final File configFile = result.getConfigFile();
          final File uuid = result.getUuidFile();
          final File format = new File(uuid.getParentFile(),"format");
          if(FileUtil.isReadableFile(configFile) || (FileUtil.isReadableFile(uuid) && FileUtil.isReadableFile(format))){
            return result;
          }
        }catch(TranslationException e){
          err = e;
        }
        final RepositoryLocation result = SubGitLayout.locate(file);
        if(FileUtil.isReadableFile(result.getConfigFile())){
          return result;
        }
        // The first locator's error is rethrown only when the fallback also finds no config.
        if(err != null){
          throw err;
        }
        throw ContextException.withMessage("'%s' is not a valid configured location; %s configuration file is missing.", file, AppInfo.get().getConfigFileName());
      }
      throw TranslationException.of("'%s' is not a directory.", file);
    }
    // Missing paths and empty directories go straight to the locator.
    return RepositoryLocator.locate(file);
  }
}
