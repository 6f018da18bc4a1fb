/*
 * Wraps a repository id kept as a 40-character hex string. fromSeed derives it as the SHA-1 of
 * "UUID:" plus the seed, so the same seed always gives the same id. fromValidId accepts only a
 * string ObjectId.isId recognizes. Equality and hash use the string.
 */
package org.tmatesoft.translator.repository;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryId {
  private static final String SHA1_ALGORITHM = "SHA-1"; 
  

  @SneakyThrows
  public static RepositoryId fromSeed(String seed){
    final String temp = "UUID:" + seed;
    byte[] data;
    try {
      // UTF-8 bytes of the prefixed seed; the catch falls back to the platform charset.
      data = temp.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      data = temp.getBytes();
    }
    MessageDigest sha1;
    try {
      sha1 = MessageDigest.getInstance(SHA1_ALGORITHM);
    } catch (NoSuchAlgorithmException e) {
      // A missing SHA-1 provider becomes a TranslatorException, thrown unchecked through
      // SneakyThrows.
      throw TranslatorException.wrap(e);
    }
    sha1.update(data);
    final byte[] raw = sha1.digest();
    // The 20-byte digest becomes an ObjectId whose name() is the 40-character lowercase hex form
    // stored as the id.
    final ObjectId id = ObjectId.fromRaw(raw);
    final String uuid = id.name();
    return new RepositoryId(uuid);
  }
  
  @SneakyThrows
  public static RepositoryId fromValidId(String id){
    // isId accepts only a 40-character hex string; anything else throws.
    if(ObjectId.isId(id)){
      return new RepositoryId(id);
    }
    throw TranslatorException.of("Invalid repository id '%s'", id);
  }
  
  private final String uuid;
  
  /**
   * Private, so instances come only from fromSeed and fromValidId.
   */
  private RepositoryId(String uuid){
    this.uuid = uuid;
  }
  
  @Override
  public boolean equals(Object obj) {
    if(this == obj){
      return true;
    }else if(obj == null || getClass() != obj.getClass()){
      return false;
    }else{
      final RepositoryId other = (RepositoryId) obj;
      if(uuid.equals(other.uuid)){
        return true;
      }
      return false;
    }
  }
  
  @Override
  public int hashCode() {
    return uuid.hashCode();
  }
  
  @Override
  public String toString() {
    return uuid;
  }
}
