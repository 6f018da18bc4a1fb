/*
 * Writes log records to files in a log directory through an inner java.util.logging.FileHandler,
 * and tracks which files that handler owns so they can be zipped into a bug report or deleted. The
 * constructor fixes the directory, level, formatter and UTF-8 encoding, creates the directory, and
 * builds the inner handler only when the directory is writable. Without an inner handler, publish,
 * flush and close do nothing. Owned files are found right after the inner handler opens: first by
 * reading its file array through reflection, or else by comparing directory listings taken before
 * and after opening. When neither finds anything, getLogFiles scans the directory by prefix and
 * suffix instead.
 */
package org.tmatesoft.translator.logging;

import com.miratra.svngitkit.core.error.GitKitException2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.ReportMessages;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.Version;

/**
 * @see org.tmatesoft.translator.logging.Logger2
 */
public class LogFileHandler extends Handler {
  
  /**
   * Key under which Logger2 stores this handler in its handler map.
   */
  public static final String FILE_KEY = "file";
  /**
   * The first %s is the directory and the second is the prefix, and %%g becomes FileHandler's %g
   * generation placeholder; directory /tmp/logs with prefix subgit gives
   * "/tmp/logs/subgit.%g.log", so the files are subgit.0.log, subgit.1.log and so on.
   */
  private static final String LOG_PATTERN = "%s/%s.%%g.log";
  /**
   * Byte limit per file in rolling mode only; non-rolling mode passes 0, which FileHandler treats
   * as no limit.
   */
  private static final int MAX_LOG_SIZE = 20971520;
  /**
   * Number of generations kept in rolling mode.
   */
  private static final int LOG_COUNT = 3;
  
  @NotNull
  private final String prefix;
  
  @NotNull
  private final File directory;
  
  @Nullable
  private final FileHandler fileHandler;
  /**
   * Files written by the inner handler, as found in createHandler; null means nothing was found,
   * and getLogFiles then scans the directory instead.
   */
  @Nullable
  private Collection<File> detectedFiles;
  
  /**
   * When rolling is true, output is split across size-limited generations; otherwise it goes to
   * one unbounded file. In both modes the inner handler appends to existing content.
   */
  public LogFileHandler(@NotNull String prefix,
                        @Nullable File directory,
                        @Nullable Level level,
                        @Nullable Formatter formatter,
                        boolean rolling) {    
    this.prefix = prefix;
    
    if (directory == null) {
      this.directory = defaultDirectory();
    } else {
      this.directory = directory;
    }
    
    if (level == null) {
      setLevel(Level.INFO);
    } else {
      setLevel(level);
    }    
    
    if (formatter == null) {
      setFormatter(new LogFormatter(prefix));
    } else {
      setFormatter(formatter);
    }

    // The encoding set here reaches the inner handler only through getEncoding in createHandler,
    // so it must be set before that call; if it fails, the platform default stays.
    try {
      setEncoding("UTF-8");
    } catch (UnsupportedEncodingException e) {
    } catch (SecurityException e) {
    }

    // The result of mkdirs is ignored; the writability check that follows decides whether an inner
    // handler exists.
    this.directory.mkdirs();
    
    if (FileUtil.isWritableLocation(this.directory)) {
      this.fileHandler = createHandler(rolling);
    } else {
      // With no inner handler, records are dropped, but getLogFiles can still return files already
      // in the directory.
      this.fileHandler = null;
    }
  }

  public File getDirectory() {
    return directory;
  }

  @NotNull
  private File defaultDirectory() {
    File logsDirectory;
    String versionName = Version.getInstance().getName();
    // With version name v, logs go to <user.home>/.v/logs.
    File homeDirectory = new File(System.getProperty("user.home"), "." + versionName);
    logsDirectory = new File(homeDirectory, "logs");
    
    return logsDirectory;
  }
  
  @Nullable
  private FileHandler createHandler(boolean rolling) {
    FileHandler handler = null;
    
    // Snapshot taken before FileHandler opens its files, so the finally block can tell which files
    // the opening created.
    Set<File> existingFiles = listLogFiles(directory);
    
    try {
      String pattern = String.format(LOG_PATTERN, directory.getAbsolutePath(), prefix);
      if (rolling) {
        handler = new FileHandler(pattern, MAX_LOG_SIZE, LOG_COUNT, true);
      } else { 
        // Limit 0 with count 1 gives a single file, <prefix>.0.log, that grows without bound.
        handler = new FileHandler(pattern, 0, 1, true);
      }
      // FileHandler keeps its own encoding, formatter and level, so this wrapper's settings are
      // copied onto it; a record must pass both levels to be written.
      handler.setEncoding(getEncoding());
      handler.setFormatter(getFormatter());
      handler.setLevel(getLevel());
      
      detectedFiles = detectLogFiles(handler);
    } catch (SecurityException e) {
      reportError(e);
      handler = null;
    } catch (IOException e) {
      reportError(e);
      handler = null;
    } finally {
      // Runs when reflection gave nothing, whether opening succeeded or failed. For example, with
      // {a.txt} before and {a.txt, subgit.0.log, subgit.0.log.lck} after, only subgit.0.log is
      // kept, because the lock file does not end in .log. Files that already existed before
      // opening are not counted, so detectedFiles can stay null.
      if (detectedFiles == null) {
        Set<File> currentFiles = listLogFiles(directory);
        Collection<File> addedFiles = new HashSet<File>();
        for(File file : currentFiles) {
          if (isLogFile(file) && !existingFiles.contains(file)) {
            addedFiles.add(file);
          }
        }
        if (!addedFiles.isEmpty()) {
          detectedFiles = addedFiles;
        }
      }
    }
    
    return handler;
  }
  
  /**
   * Goes to standard error rather than to the log, because the file handler is what failed.
   */
  private void reportError(@NotNull Throwable error) {
    String message = ReportMessages.messagesOf(error);
    
    String errorMessage = String.format("Cannot create log handler: %s", message);
    System.err.println(errorMessage);
  }
  
  /**
   * Reads FileHandler's private "files" field through reflection. Returns null, never an empty
   * collection, when the Java version is newer than 1.8, the field is absent or inaccessible, or the
   * array is empty.
   */
  private Collection<File> detectLogFiles(@NotNull FileHandler handler) {
    Collection<File> detectedFiles = null;
    
    Config2 configuration = Config2.forConfiguredAccess();
    // Returning null here leaves detection to the directory comparison in createHandler.
    if (!configuration.isJava8OrOlder()) {
      return detectedFiles;
    }

    Field hiddenField = null;
    Field[] fileHandlerFields = FileHandler.class.getDeclaredFields();
    // No break, so the last field named "files" wins.
    for (Field field : fileHandlerFields) {
      if ("files".equals(field.getName())) {
        hiddenField = field;
      }
    }
    
    if (hiddenField == null) {
      String message = "Failed to detect log file.\n" +
      		"Please ensure you run the program under Sun/Oracle JRE";
      System.err.println(message);
      return detectedFiles;
    }
    
    hiddenField.setAccessible(true);
    try {
      Object fileValue = hiddenField.get(handler);
      // Anything other than a non-null array is treated as a failed detection, and null is
      // returned.
      if (fileValue == null || !fileValue.getClass().isArray()) {
        System.err.println("Failed to detect log file: invalid logger instance");
        return detectedFiles;
      }
      
      try {
        int arrayLength = Array.getLength(fileValue);
        if (arrayLength > 0) {
          detectedFiles = new HashSet<File>();
          for (int i = 0; i < Array.getLength(fileValue); i++) {
            File file = (File) Array.get(fileValue, i);
            detectedFiles.add(file);
          }
          if (detectedFiles.isEmpty()) {
            detectedFiles = null;
          }
        } else {
          detectedFiles = null;
        }
      } catch (IllegalArgumentException e) {
        detectedFiles = null;
        String message = e.getMessage();
        System.err.println("Failed to detect log file: " + message);
      } catch (ArrayIndexOutOfBoundsException e) {
        detectedFiles = null;
        String message = e.getMessage();
        if (message == null) {
          message = "log files are not initialized";
        }
        System.err.println("Failed to detect log file: " + message);
      }
    } catch (IllegalAccessException e) {
      String message = e.getMessage();
      if (message == null) {
        message = "illegal access to log file field";
      }
      System.err.println("Failed to detect log file: " + message);
    }
        
    return detectedFiles;
  }
  
  @NotNull
  private Set<File> listLogFiles(@NotNull File dir) {
    Set<File> files = new HashSet<File>(); 
          
    File[] filesArray = dir.listFiles();
    if (filesArray != null) {
      for (File file : filesArray) {
        if (file.isFile()) {
          files.add(file);
        }
      }
    }
    
    return files;
  }
  
  private boolean isLogFile(@Nullable File file) {
    if (file != null && file.isFile()) {
      String name = file.getName();
      // A plain prefix test: with prefix subgit, both subgit.1.log and subgit-old.log match.
      return name.startsWith(prefix) && name.endsWith(".log");
    }
    
    return false;
  }
  
  @NotNull
  Collection<File> getLogFiles() {
    if (detectedFiles != null) {
      return detectedFiles;
    }
    
    Collection<File> files = new HashSet<File>();
    
    File[] filesArray = directory.listFiles();
    for (int i = 0; filesArray != null && i < filesArray.length; i++) {
      if (isLogFile(filesArray[i])) {
        files.add(filesArray[i]);
      }
    }
    
    return files;
  }
    
  public void clearLogs() {
    // Closing first makes the inner handler release its files before they are deleted; a failed
    // deletion is skipped and the loop moves on to the next file.
    close();
    
    for (File file : getLogFiles()) {
      try {
        com.miratra.svngitkit.core.internal.FileUtil.deleteFile(file);
      } catch (GitKitException2 e) {
      }
    }
  }
  
  void writeZip(@NotNull File bugReportArchive) {
    // Each log file becomes one entry named by its base name; any read or write error ends
    // archiving without a report, and the streams are still closed.
    Collection<File> logFiles = getLogFiles();
    
    OutputStream fileOutputStream = null;
    ZipOutputStream bugReportOutputStream = null;
    
    try {
      fileOutputStream = com.miratra.svngitkit.core.internal.FileUtil.openForWriting(bugReportArchive, false);
      bugReportOutputStream = new ZipOutputStream(fileOutputStream);

      byte[] buffer = new byte[10240];
      for (File logFile : logFiles) {
        bugReportOutputStream.putNextEntry(new ZipEntry(logFile.getName()));
        InputStream inputStream = null;
        try {
          inputStream = com.miratra.svngitkit.core.internal.FileUtil.openForReading(logFile);
          while (true) {
            int r = inputStream.read(buffer);
            // read returns a negative count only at end of stream; a count of 0 just loops again.
            if (r < 0) {
              break;
            }
            bugReportOutputStream.write(buffer, 0, r);
          }
        } finally {
          com.miratra.svngitkit.core.internal.FileUtil.closeQuietly(inputStream);
        }
        
        // The entry must be closed before the next putNextEntry, or the next entry's data would
        // start inside this one.
        bugReportOutputStream.closeEntry();
      }
    } catch (GitKitException2 e) {
    } catch (IOException e) {
    } finally {
      // The zip stream is closed before the file stream it wraps, so the zip trailer is written
      // while the file is still open.
      com.miratra.svngitkit.core.internal.FileUtil.closeQuietly(bugReportOutputStream);
      com.miratra.svngitkit.core.internal.FileUtil.closeQuietly(fileOutputStream);
    }
  }
  
  @Override
  public void publish(@NotNull LogRecord record) {
    if (fileHandler != null) {
      fileHandler.publish(record);
    }
  }

  @Override
  public void flush() {
    if (fileHandler != null) {
      fileHandler.flush();
    }
  }

  @Override
  public void close() {
    if (fileHandler != null) {
      fileHandler.close();
    }
  }

  /**
   * The file that records are being written to: generation 0 of the rolling pattern.
   */
  @NotNull
  public File getLogFile() {
    // Built from the prefix without checking that the file exists; it may be missing when no inner
    // handler was created.
    return new File(directory, prefix + ".0.log");
  }
}
