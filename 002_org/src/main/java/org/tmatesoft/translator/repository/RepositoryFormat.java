/*
 * Holds a repository format number kept in a text file. read parses the file's first line as an
 * int and treats a missing file as 0. write stores the number and a newline, or deletes the file
 * for 0, so the two round-trip. The static current holds the format this build expects, and
 * isCurrent and compareTo let callers check a read format against it.
 */
package org.tmatesoft.translator.repository;

import java.io.File;

import lombok.SneakyThrows;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryFormat implements Comparable {

  public static void setCurrent(RepositoryFormat current) {
    RepositoryFormat.current = current;
  }


  /**
   * Parsed from the version's format string when the class loads; setCurrent replaces it for every
   * caller.
   */
  public static RepositoryFormat current = new RepositoryFormat(Integer.parseInt(Version.getInstance().getRepositoryFormat()));

  @SneakyThrows
  public static RepositoryFormat read(final File path){
    try{
      // A missing path, or a directory, reads as format 0, the value that write turns into
      // deleting the file.
      if(!path.isFile()){
        return new RepositoryFormat(0);
      }
      final byte[] bytes = FileUtil.readBytes(path);
      // Decoded with the platform charset; only the first line counts, e.g. "12\n" and "12\nextra"
      // both give 12.
      final String line = firstLine(new String(bytes));
      // split drops trailing empty strings, so content of only newlines yields no lines, a null
      // line and a format error.
      if(line == null){
        throw formatError(null, path);
      }
      // trim lets " 7 " parse; a non-number throws NumberFormatException, caught below.
      final int value = Integer.parseInt(line.trim());
      return new RepositoryFormat(value);
    }catch(GitKitException2 e){
      // Read errors and parse errors both become a TranslatorException whose message names the
      // file.
      throw formatError(e, path);
    }catch(NumberFormatException e){
      throw formatError(e, path);
    }
  }

  private final int value;

  public RepositoryFormat(int value){
    this.value = value;
  }

  public int getValue() {
    return value;
  }
  
  @Override
  public boolean equals(Object obj) {
    if(this == obj){
      return true;
    }else if(obj == null || getClass() != obj.getClass()){
      return false;
    }else{
      final RepositoryFormat other = (RepositoryFormat) obj;
      if(value == other.value){
        return true;
      }else{
        return false;
      }
    }
  }
  
  @Override
  public int hashCode() {
    return value;
  }
  
  @Override
  public String toString() {
    return String.valueOf(value);
  }

  @SneakyThrows
  public void write(File file){
    if(value == 0){
      try{
        FileUtil.delete(file);
      }catch (GitKitException2 e) {
        throw TranslatorException.wrap(e);
      }
    }else{
      // Parent directories are created first; the file then holds, e.g., "3\n".
      FileUtil.mkdirs(file.getParentFile());
      try{
        FileUtil.writeBytes(file,(String.valueOf(getValue()) + "\n").getBytes());
      }catch (GitKitException2 e) {
        throw TranslatorException.wrap(e);
      }
    }
  }

  /**
   * Difference of the values, e.g. 3 against 5 gives -2; any format compares greater than null.
   */
  public int compareValue(RepositoryFormat other){
    if(other == null){
      return 1;
    }
    return value - other.value;
  }

  public boolean isCurrent(){
    return current.equals(this);
  }

  public boolean isNewerThan(RepositoryFormat other){

    return false;
  }

  private static String firstLine(String format){
    String[] lines = format.split("\n");
    if(lines == null || lines.length == 0){
      return null;
    }
    return lines[0];
  }
  private static TranslatorException formatError(Throwable cause, File path){
    final String message = String.format("Unable to read repository format file '%s': it's content should be a single number.",path);
    if(cause == null){
      return TranslatorException.of(message);
    }
    return TranslatorException.translate(cause, message);
  }

  public int compareTo(Object o) {
    return compareValue((RepositoryFormat)o);
  }

  /**
   * True for the format read() gives when the format file does not exist (0): nothing installed.
   */
  public boolean isMissing(){
    return value == 0;
  }
}
