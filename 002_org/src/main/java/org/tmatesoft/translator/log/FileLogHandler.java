/*
 * Wraps a java.util.logging FileHandler that writes "<prefix>.<n>.log" files into a directory, by
 * default "~/.<app name>/logs". It can also list, zip and delete those files. The constructor sets
 * the level, formatter and encoding and creates the directory. It builds the inner handler only
 * when the directory is writable; otherwise publish, flush and close do nothing. The set of files
 * written is recorded in loggedFiles, taken from FileHandler by reflection or from the files that
 * appeared during creation. When that set is unknown, getLogFiles scans the directory by name.
 */
package org.tmatesoft.translator.log;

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
import java.util.Iterator;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.tmatesoft.translator.logging.LogFormatter;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.FileUtil;

public class FileLogHandler extends Handler {

    public static final String FILE_KEY = "file";

    /**
     * The first two %s take the absolute directory and the prefix, and "%%g" becomes FileHandler's
     * generation placeholder %g. For example, "/home/u/.app/logs" with prefix "subgit" gives
     * "/home/u/.app/logs/subgit.%g.log", whose first file is subgit.0.log.
     */
    private static final String FILE_NAME_PATTERN = "%s/%s.%%g.log";

    /**
     * In rotating mode, FileHandler keeps up to FILE_COUNT files of 20971520 bytes each before it
     * reuses the oldest generation.
     */
    private static final int MAX_FILE_SIZE = 20 * 1024 * 1024; // 20 Mb
    private static final int FILE_COUNT = 3;

    private final String prefix;
    private final File directory;
    private final FileHandler fileHandler;

    /**
     * Null means the exact files are unknown, and getLogFiles then falls back to matching names in
     * the directory.
     */
    private Collection loggedFiles;

    public FileLogHandler(String prefix, File directory, Level level, Formatter formatter, boolean rotate) {
        this.prefix = prefix;
        if (directory == null) {
            this.directory = defaultDirectory();            
        } else {
            this.directory = directory;
        }
        
        // A null level becomes INFO and a null formatter a LogFormatter for the prefix. Both are
        // copied onto the inner handler in createFileHandler.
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
        // A failed encoding change is ignored, and the handler keeps the platform default.
        try {
            setEncoding("UTF-8");
        } catch (UnsupportedEncodingException e) {
        } catch (SecurityException e) {
        }

        // The result of mkdirs is not checked; the writability test below decides whether any file
        // logging happens.
        this.directory.mkdirs();

        if (FileUtil.isWritableLocation(this.directory)) {
        	fileHandler = createFileHandler(rotate);
        } else {
        	fileHandler = null;
        }
    }

    public File getDirectory() {
    	return directory;
    }

    private File defaultDirectory() {
        final Version appInfo = Version.getInstance();

        final String name = appInfo.getName();
        final String userHome = System.getProperty("user.home");

        final File baseDir = new File(userHome, "." + name);
        return new File(baseDir, "logs");
    }

    private FileHandler createFileHandler(boolean rotate) {
    	// Snapshot of the directory taken before FileHandler opens its files, so the finally block
    	// can tell which files it created.
    	Set set = listFiles(directory);
    	try {
	        final String pattern = String.format(FILE_NAME_PATTERN, directory.getAbsolutePath(), prefix);

	        final FileHandler fileHandler;
	        if (rotate) {
		        // Rotating mode caps each file at MAX_FILE_SIZE across FILE_COUNT generations. The
		        // other branch uses limit 0 and count 1, meaning one file that grows without
		        // bound. Both append to existing content.
		        fileHandler = new FileHandler(pattern, MAX_FILE_SIZE, FILE_COUNT, true);
	        } else {
		        fileHandler = new FileHandler(pattern, 0, 1, true);
	        }
	        // These settings are copied once. Changing this wrapper's level or formatter later
	        // does not reach the inner handler that actually writes.
	        fileHandler.setEncoding(getEncoding());
	        fileHandler.setFormatter(getFormatter());
	        fileHandler.setLevel(getLevel());

	        loggedFiles = detectLogFiles(fileHandler);
	        return fileHandler;
    	} catch (SecurityException e) {
        	reportError(e);
	        return null;
    	} catch (IOException e) {
        	reportError(e);
	        return null;
    	} finally {
    		// Runs after success and after both caught exceptions, so the fallback applies
    		// whenever reflection gave nothing or creation failed partway.
    		if (loggedFiles == null) {
    			// fall back to the log files that appeared while the handler was created
    	    	Set set2 = listFiles(directory);
    	    	Collection diff = new HashSet();
    	    	for (Iterator it = set2.iterator(); it.hasNext();) {
					File file = (File) it.next();
					if (isLogFile(file)) {
						if (!set.contains(file)) {
							diff.add(file);
						}
					}
				}
    	    	// An empty difference leaves loggedFiles null rather than empty, so getLogFiles
    	    	// scans the directory instead of reporting no files.
    	    	if (!diff.isEmpty()) {
    	    		loggedFiles = diff;
    	    	}
    		}
    	}
    }

    private void reportError(Throwable e) {
    	final String details = ConsolePrinter.formatErrorChain(e);
        System.err.println(String.format("Cannot create log handler: %s", details));
    }
    
    /**
     * Reads FileHandler's private "files" array, one File per generation, and returns those files.
     * Every failure, and an empty array, gives null, never an empty collection.
     */
    private Collection detectLogFiles(FileHandler handler) {
	    // as in 006 logging.LogFileHandler: the handler's fields are closed to reflection past Java 8
	    if (!Config2.forConfiguredAccess().isJava8OrOlder()) {
	        return null;
	    }
	    Field filesField = null;
	    Field[] fields = FileHandler.class.getDeclaredFields();
	    // The loop does not stop at the first match, so the last field named "files" wins.
	    for (Field aField : fields) {
	        if ("files".equals(aField.getName())) {
	        	filesField = aField;
	        }
	    }
	    if (filesField == null) {
	        System.err.println("Failed to detect log file.\nPlease ensure you run the program under Sun/Oracle JRE");
	        return null;
	    }
	    filesField.setAccessible(true);

	    try {
	        Object filesFieldValue = filesField.get(handler);
	
	        if (filesFieldValue == null || !filesFieldValue.getClass().isArray()) {
	            System.err.println("Failed to detect log file: invalid logger instance");
	            return null;
	        }
	
	        try {
	            if (Array.getLength(filesFieldValue) <= 0) {
	                return null;
	            }
	            Collection result = new HashSet();
	            for (int idx = 0; idx < Array.getLength(filesFieldValue); idx++) {
		            File file = (File) Array.get(filesFieldValue, idx);
		            result.add(file);
	            }
	            return result.isEmpty() ? null : result;
	        } catch (IllegalArgumentException e) {
	            System.err.println("Failed to detect log file: " + e.getMessage());
	            return null;
	        } catch (ArrayIndexOutOfBoundsException e) {
	            String details = e.getMessage();
	            if (details == null) {
	                details = "log files are not initialized";
	            }
	            System.err.println("Failed to detect log file: " + details);
	            return null;
	        }
	    } catch (IllegalAccessException e) {
	        String details = e.getMessage();
	        if (details == null) {
	            details = "illegal access to log file field";
	        }
	        System.err.println("Failed to detect log file: " + details);
	        return null;
	    }
    }
    
    /**
     * Only regular files are kept. If the directory cannot be listed, listFiles returns null and
     * the result is an empty set.
     */
    private Set listFiles(File dir) {
    	Set result = new HashSet();
    	File[] files = dir.listFiles();
    	if (files != null) {
	    	for (int i = 0; i < files.length; i++) {
	    		File file = files[i];
	    		if (file.isFile()) {
	    			result.add(file);
	    		}
	    	}
    	}
    	return result;
    }

    /**
     * The match is by name only. With prefix "subgit", both "subgit.0.log" and "subgit-old.log"
     * count, but the FileHandler lock file "subgit.0.log.lck" does not.
     */
    private boolean isLogFile(File file) {
    	if (file == null || !file.isFile()) {
    		return false;
    	}
    	String name = file.getName();
    	return name.startsWith(prefix) && name.endsWith(".log");
    }

    Collection getLogFiles() {
    	if (loggedFiles != null) {
    		return loggedFiles;
    	}
    	Collection result = new HashSet();
    	File[] files = directory.listFiles();
    	for (int i = 0; files != null && i < files.length; i++) {
			if (isLogFile(files[i])) {
				result.add(files[i]);
			}
		}
    	return result;
    }

    /**
     * The inner handler is closed first so the open log file is released before it is deleted. A
     * file that fails to delete is skipped without any report.
     */
    public void deleteLogs() {
        close();
        Collection files = getLogFiles();
        for (Iterator it = files.iterator(); it.hasNext();) {
			File file = (File) it.next();
        	try {
				com.miratra.svngitkit.core.internal.FileUtil.delete(file);
			} catch (GitKitException2 e) {
			}
		}
    }

    /**
     * Each log file becomes a zip entry named by its bare file name. A GitKitException2 or
     * IOException stops the loop silently, so the archive can be partial or empty.
     */
    void writeZip(File zipFile) {
        Collection files = getLogFiles();
        
        OutputStream os = null;
        ZipOutputStream zos = null;
        try {
            os = com.miratra.svngitkit.core.internal.FileUtil.openForWriting(zipFile, false);
            zos = new ZipOutputStream(os);

            final byte[] buffer = new byte[10 * 1024];

            for (Iterator it = files.iterator(); it.hasNext();) {
    			File file = (File) it.next();
                final ZipEntry entry = new ZipEntry(file.getName());
                zos.putNextEntry(entry);
                InputStream is = null;
                try {
                	is = com.miratra.svngitkit.core.internal.FileUtil.openForReading(file);
	                int readBytes;
	                // The loop copies through the 10 KB buffer until read returns -1.
	                while ((readBytes = is.read(buffer)) >= 0) {
	                    zos.write(buffer, 0, readBytes);
	                }
                } finally {
                	com.miratra.svngitkit.core.internal.FileUtil.closeQuietly(is);
                }

                zos.closeEntry();
			}
        } catch (GitKitException2 e) {
        } catch (IOException e) {
        } finally {
        	// Closing the zip stream also finishes the archive and closes os; the following quiet
        	// close of os is then harmless.
        	com.miratra.svngitkit.core.internal.FileUtil.closeQuietly(zos);
        	com.miratra.svngitkit.core.internal.FileUtil.closeQuietly(os);
        }
    }

    /**
     * fileHandler is null when the directory was not writable or creation failed, and then records
     * are dropped here.
     */
    @Override
    public void publish(LogRecord record) {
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

}
