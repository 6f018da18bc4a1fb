/*
 * Holds a registration key as two ordered entry lists: plain entries written as readable text, and
 * secret entries stored as one encrypted block after them. Reading splits a file into plain
 * entries and the encoded block, decrypts the block with the given keys and parses it into secret
 * entries. isValid then checks the CS entry against a SHA-1 of the plain entries and requires a
 * LID. Setters drop every entry of their key and append a new one, so after any change CS no
 * longer matches until copyWithFreshChecksums recomputes CS and LID. Writing reverses reading and
 * encrypts with the holder's private key.
 */
package org.tmatesoft.translator.license;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class License {
  /**
   * Charset for reading and writing key files and for the bytes fed to every digest, so changing
   * it changes every checksum.
   */
  private static final String ENCODING = "UTF-8";

  private static final String DIGEST_ALGORITHM = "SHA-1";

  /**
   * A line is split at its first colon into key and value; lines without one are either part of
   * the encoded block or kept as keyless entries.
   */
  private static final String KEY_SEPARATOR = ":";
  private static final String COMMENT_PREFIX = "#";
  /**
   * Text stored for any negative count; it is read back as -1.
   */
  private static final String UNLIMITED = "unlimited";
  private static final String SECTION_PREFIX = "###";

  private static final String NAME_KEY = "Name";
  private static final String PURCHASE_ID_KEY = "Purchase ID";
  private static final String EMAIL_KEY = "Email";
  private static final String ADDRESS_KEY = "Address";
  private static final String SUPPORTED_VERSIONS_KEY = "Supported versions";
  private static final String COMMITTERS_PER_REPOSITORY_KEY = "Committers per repository";
  private static final String COMMITTERS_KEY = "Committers";
  private static final String GIT_COMMITTERS_KEY = "Git committers";
  private static final String SUBVERSION_COMMITTERS_KEY = "Subversion committers";
  private static final String GITLAB_USERS_KEY = "GitLab users";
  private static final String REPOSITORIES_KEY = "Repositories";
  private static final String FREE_UPGRADES_UNTIL_KEY = "Free upgrades until";
  private static final String EXPIRATION_DATE_KEY = "Expiration date";
  private static final String RID_KEY = "RID";
  private static final String CS_KEY = "CS";
  private static final String LID_KEY = "LID";
  private static final String TRIAL_KEY = "Trial";

  private static final String DATE_PATTERN = "yyyy-MM-dd";

  @Nullable
  public static License load(File file) throws LicenseException {
    // A missing or unreadable file throws, while a key that fails validation yields null.
    return loadValid(file, KeyHolder.TRUSTED_KEYS);
  }

  @Nullable
  static License loadValid(File file, Set<KeyHolder> keys) throws LicenseException {
    // read throws rather than returning null, so only a failed isValid check leads to the null
    // below.
    License license = read(file, keys);

    if (!license.isValid()) {
      return null;
    }

    return license;
  }

  @NotNull
  static License read(File file, Set<KeyHolder> keys) throws LicenseException {
    // isFile is false both for a missing path and for a directory, so both get the 'does not
    // exist' message.
    if (!file.isFile()) {
      throw LicenseException.formatted("Registration key file '%s' does not exist", file);
    }

    if (!file.canRead()) {
      throw LicenseException.formatted("Not enough permissions to read a registration key at '%s'", file);
    }

    License license = new License();

    Reader reader;
    InputStream inputStream;
    try {
      inputStream = new BufferedInputStream(new FileInputStream(file));
      reader = new InputStreamReader(inputStream, ENCODING);
    } catch (IOException e) {
      throw LicenseException.wrap(e);
    }

    // The reader and the stream are closed even when parsing throws; close failures are only
    // logged, so they never replace the parse result or its exception.
    try {
      license.parseLicense(reader, keys);
    } finally {
      try {
        reader.close();
      } catch (IOException e) {
        LicenseLogger.getInstance().log(e, e.getMessage());
      }

      try {
        inputStream.close();
      } catch (IOException e) {
        LicenseLogger.getInstance().log(e, e.getMessage());
      }
    }

    // The result may have no secret entries when the file has no encoded block or the block fails
    // to decrypt; loadValid rejects such a license because CS is missing.
    return license;
  }

  @NotNull
  private final List<LicenseEntry> plainEntries = new ArrayList<LicenseEntry>();

  @NotNull
  private final List<LicenseEntry> secretEntries = new ArrayList<LicenseEntry>();

  /**
   * Plain entries come first, so findEntry returns a plain entry ahead of a secret one with the
   * same key.
   */
  private List<LicenseEntry> allEntries() {
    final List<LicenseEntry> entries = new ArrayList<LicenseEntry>(plainEntries.size() + secretEntries.size());
    entries.addAll(plainEntries);
    entries.addAll(secretEntries);
    return entries;
  }

  @Nullable
  private LicenseEntry findEntry(@NotNull String key) {
    return findEntryIn(key, allEntries());
  }

  @Nullable
  private LicenseEntry findSecretEntry(@NotNull String key) {
    return findEntryIn(key, secretEntries);
  }

  @Nullable
  private LicenseEntry findEntryIn(@NotNull String key, List<LicenseEntry> list) {
    for (LicenseEntry e : list) {
      if (e.keyMatches(key)) {
        return e;
      }
    }

    return null;
  }

  @Nullable
  private String getValue(@NotNull String key) {
    final LicenseEntry entry = findEntry(key);
    return entry == null ? null : entry.getValue();
  }

  @Nullable
  private Date getDate(@NotNull String key) throws LicenseException {
    final LicenseEntry entry = findEntry(key);
    return entry == null ? null : entry.getDateValue();
  }

  private int getInt(@NotNull String key) throws LicenseException {
    final LicenseEntry entry = findEntry(key);
    // -1 stands both for an absent entry and for 'unlimited', so callers can't tell them apart; a
    // value that is not an integer throws.
    return entry == null ? -1 : entry.getIntValue();
  }

  private void setInt(@NotNull String key, int value) {
    // Any negative value is stored as 'unlimited'; for example, setCommitters(-5) writes
    // 'Committers: unlimited', and getCommitters then returns -1.
    addPlainEntry(key, value < 0 ? UNLIMITED : String.valueOf(value));
  }

  private void addPlainEntry(@NotNull String key, String value) {
    plainEntries.add(new LicenseEntry(key, value));
  }

  private void addSecretEntry(@NotNull String key, String value) {
    secretEntries.add(new LicenseEntry(key, value));
  }

  private void setDate(@NotNull String key, Date value) {
    // A new formatter is made for each call because SimpleDateFormat is not thread-safe; the time
    // of day is dropped, so a date read back is midnight of that day in the default time zone.
    addPlainEntry(key, new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH).format(value));
  }

  /**
   * Removes every match from both lists, so each setter leaves exactly one entry for its key even
   * when the file held duplicates or a secret copy.
   */
  private void removeEntries(@NotNull String key) {
    {
      final Iterator<LicenseEntry> iterator = plainEntries.iterator();
      while (iterator.hasNext()) {
        final LicenseEntry entry = iterator.next();
        if (entry.keyMatches(key)) {
          iterator.remove();
        }
      }
    }

    {
      final Iterator<LicenseEntry> iterator = secretEntries.iterator();
      while (iterator.hasNext()) {
        final LicenseEntry entry = iterator.next();
        if (entry.keyMatches(key)) {
          iterator.remove();
        }
      }
    }
  }

  @Nullable
  public String getName() {
    return getValue(NAME_KEY);
  }

  public void setName(@Nullable String value) {
    // Passing null only deletes the entry.
    removeEntries(NAME_KEY);

    if (value != null) {
      addPlainEntry(NAME_KEY, value);
    }
  }

  @Nullable
  public String getPurchaseId() {
    return getValue(PURCHASE_ID_KEY);
  }

  public void generatePurchaseId(@Nullable LicenseType type) throws LicenseException {
    final StringBuilder builder = new StringBuilder();

    // The type code is followed by a dash, e.g. code 'C' gives 'C-...'; a null type or an empty
    // code adds no prefix.
    if (type != null && !"".equals(type.getCode())) {
      builder.append(type.getCode());
      builder.append('-');
    }

    if (type == LicenseType.FREE_AUTO_GENERATED) {
      final String emailHash = computeEmailHash();
      builder.append(emailHash.toUpperCase());
    } else {
      // Other types get three random digits, then the current millisecond time without its first
      // digit; e.g. 1234567890123 becomes 234567890123, giving an id such as '407234567890123'.
      final Random random = new Random();

      builder.append(random.nextInt(10));
      builder.append(random.nextInt(10));
      builder.append(random.nextInt(10));

      String time = String.valueOf(System.currentTimeMillis());
      if (time.length() > 2) {
        time = time.substring(1);
      }

      builder.append(time);
    }

    setPurchaseId(builder.toString());
  }

  public void setPurchaseId(@Nullable String value) {
    removeEntries(PURCHASE_ID_KEY);

    if (value != null) {
      addPlainEntry(PURCHASE_ID_KEY, value);
    }
  }

  @NotNull
  public LicenseType getType() {
    final String id = getPurchaseId();
    if (id == null) {
      return LicenseType.UNKNOWN;
    }

    // The whole purchase id, prefix included, is passed to LicenseType.fromCode.
    return LicenseType.fromCode(id);
  }

  @Nullable
  public String getEmail() {
    return getValue(EMAIL_KEY);
  }

  public void setEmail(@Nullable String value) {
    removeEntries(EMAIL_KEY);

    if (value != null) {
      addPlainEntry(EMAIL_KEY, value);
    }
  }

  @Nullable
  public String getAddress() {
    return getValue(ADDRESS_KEY);
  }

  public void setAddress(@Nullable String value) {
    removeEntries(ADDRESS_KEY);

    if (value != null) {
      addPlainEntry(ADDRESS_KEY, value);
    }
  }

  @NotNull
  public LicenseVersion getSupportedVersions() {
    final String value = getValue(SUPPORTED_VERSIONS_KEY);
    if (value == null) {
      // An absent entry maps to LicenseVersion.ANY rather than null.
      return LicenseVersion.ANY;
    }

    return LicenseVersion.parse(value);
  }

  public void setSupportedVersions(@Nullable LicenseVersion supportedVersions) {
    removeEntries(SUPPORTED_VERSIONS_KEY);

    if (supportedVersions != null) {
      // Stored as supportedVersions.toString() and read back through LicenseVersion.parse.
      addPlainEntry(SUPPORTED_VERSIONS_KEY, supportedVersions.toString());
    }
  }

  public int getCommitters() throws LicenseException {
    return getInt(COMMITTERS_KEY);
  }

  public void setCommitters(int committers) {
    // Each count setter follows the same pattern: drop every old entry, then store the number, or
    // 'unlimited' for a negative one.
    removeEntries(COMMITTERS_KEY);
    setInt(COMMITTERS_KEY, committers);
  }

  public int getGitLabUsers() throws LicenseException {
    return getInt(GITLAB_USERS_KEY);
  }

  public void setGitLabUsers(int gitLabUsers) {
    removeEntries(GITLAB_USERS_KEY);
    setInt(GITLAB_USERS_KEY, gitLabUsers);
  }

  public int getCommittersPerRepository() throws LicenseException {
    return getInt(COMMITTERS_PER_REPOSITORY_KEY);
  }

  public void setCommittersPerRepository(int committersPerRepository) {
    removeEntries(COMMITTERS_PER_REPOSITORY_KEY);
    setInt(COMMITTERS_PER_REPOSITORY_KEY, committersPerRepository);
  }

  public int getGitCommitters() throws LicenseException {
    return getInt(GIT_COMMITTERS_KEY);
  }

  public void setGitCommitters(int gitCommitters) {
    removeEntries(GIT_COMMITTERS_KEY);
    setInt(GIT_COMMITTERS_KEY, gitCommitters);
  }

  public int getSubversionCommitters() throws LicenseException {
    return getInt(SUBVERSION_COMMITTERS_KEY);
  }

  public void setSubversionCommitters(int subversionCommitters) {
    removeEntries(SUBVERSION_COMMITTERS_KEY);
    setInt(SUBVERSION_COMMITTERS_KEY, subversionCommitters);
  }

  public int getRepositories() throws LicenseException {
    return getInt(REPOSITORIES_KEY);
  }

  public void setRepositories(int repositories) {
    removeEntries(REPOSITORIES_KEY);
    setInt(REPOSITORIES_KEY, repositories);
  }

  @Nullable
  public Date getFreeUpgradesUntil() throws LicenseException {
    return getDate(FREE_UPGRADES_UNTIL_KEY);
  }

  public void setFreeUpgradesUntil(@NotNull Date freeUpgradesUntil) {
    removeEntries(FREE_UPGRADES_UNTIL_KEY);
    setDate(FREE_UPGRADES_UNTIL_KEY, freeUpgradesUntil);
  }

  @Nullable
  public Date getExpirationDate() throws LicenseException {
    return getDate(EXPIRATION_DATE_KEY);
  }

  public void setExpirationDate(@NotNull Date expirationDate) {
    removeEntries(EXPIRATION_DATE_KEY);
    setDate(EXPIRATION_DATE_KEY, expirationDate);
  }

  @Nullable
  public String getRid() {
    // Searches only the secret list, so a plain 'RID:' line in the readable part of a file is
    // ignored here.
    final LicenseEntry entry = findSecretEntry(RID_KEY);
    return entry == null ? null : entry.getValue();
  }

  public void setRid(@NotNull String rid) {
    removeEntries(RID_KEY);
    // As a secret entry, the RID goes into the encrypted block on write and does not affect the
    // checksum.
    addSecretEntry(RID_KEY, rid);
  }

  @Nullable
  public String getLid() {
    final LicenseEntry entry = findSecretEntry(LID_KEY);
    return entry == null ? null : entry.getValue();
  }

  @Nullable
  public String getChecksum() {
    final LicenseEntry entry = findSecretEntry(CS_KEY);
    return entry == null ? null : entry.getValue();
  }

  public void setTrial(boolean trial) {
    removeEntries(TRIAL_KEY);

    if (trial) {
      // Only true is stored; setTrial(false) just removes the entry, which isTrial reads as false.
      addSecretEntry(TRIAL_KEY, String.valueOf(trial));
    }
  }

  public boolean isTrial() {
    final LicenseEntry entry = findSecretEntry(TRIAL_KEY);
    if (entry == null) {
      return false;
    }

    // 'true' in any letter case counts; any other value is false.
    return Boolean.TRUE.toString().equalsIgnoreCase(entry.getValue());
  }

  public boolean hasGitLabUsers() {
    try {
      final int gitLabUsers = getGitLabUsers();

      // False for an absent or unlimited entry (-1), for Integer.MAX_VALUE and for a non-integer
      // value; e.g. 25 gives true and 'unlimited' gives false.
      return gitLabUsers >= 0 && gitLabUsers != Integer.MAX_VALUE;
    } catch (LicenseException e) {
      return false;
    }
  }

  public License copyWithFreshChecksums() throws LicenseException {
    // The original is left unchanged; entries are shared rather than copied, which works because
    // LicenseEntry fields are final.
    final License copy = new License();

    // Plain entries after a '###' line move to the secret list, and the marker line itself is
    // dropped; e.g. plain [Name, ###, RID] becomes plain [Name], with RID placed ahead of the
    // existing secrets.
    boolean secret = false;
    for (LicenseEntry entry : this.plainEntries) {
      if (entry.isSection()) {
        secret = true;
        continue;
      }

      if (secret) {
        copy.secretEntries.add(entry);
      } else {
        copy.plainEntries.add(entry);
      }
    }

    for (LicenseEntry entry : this.secretEntries) {
      copy.secretEntries.add(entry);
    }

    // The old CS and LID are removed first, so they take no part in the new LID digest and no
    // duplicates remain.
    copy.removeEntries(CS_KEY);
    copy.removeEntries(LID_KEY);

    // CS covers only the plain entries. LID is computed from all remaining entries plus randomness
    // before the new CS is added, so each copy gets a different LID.
    final String checksum = copy.computeChecksum();
    final String licenseId = copy.generateLicenseId();
    copy.addSecretEntry(CS_KEY, checksum);
    copy.addSecretEntry(LID_KEY, licenseId);

    return copy;
  }

  boolean isValid() throws LicenseException {
    // The checks run in this order and the first failure returns false: CS present, CS equal to
    // the recomputed checksum, LID present, and an RID for trial keys.
    final LicenseEntry entry = findSecretEntry(CS_KEY);
    if (entry == null) {
      LicenseLogger.getInstance().log(null, "Invalid registration key: 'Checksum' entry is missing");
      return false;
    }

    // Any edit to a plain entry changes this digest; keyless free-text lines count too, while '#'
    // lines do not.
    if (!computeChecksum().equals(entry.getValue())) {
      LicenseLogger.getInstance().log(null, "Invalid registration key: checksum mismatch");
      return false;
    }

    if (findSecretEntry(LID_KEY) == null) {
      LicenseLogger.getInstance().log(null, "Invalid registration key: 'License Identifier' entry is missing");
      return false;
    }

    // A trial key is only valid when it carries an RID.
    if (isTrial() && getRid() == null) {
      return false;
    }

    return true;
  }

  @NotNull
  private String computeChecksum() throws LicenseException {
    final MessageDigest digest = newSha1Digest();
    updateDigest(digest, plainEntries);
    return toHex(digest);
  }

  @NotNull
  private String computeEmailHash() throws LicenseException {
    final MessageDigest digest = newSha1Digest();
    final LicenseEntry emailEntry = findEntry(EMAIL_KEY);
    if (emailEntry == null) {
      throw LicenseException.formattedNoCause("Invalid registration key: missing 'Email' entry");
    }

    updateDigest(digest, Collections.singletonList(emailEntry));
    return toHex(digest);
  }

  private String generateLicenseId() throws LicenseException {
    final MessageDigest digest = newSha1Digest();

    // The id digests every non-comment entry, then 16 bytes from java.util.Random and the 8 bytes
    // of System.nanoTime, most significant first, so the entries alone don't determine it.
    updateDigest(digest, plainEntries);
    updateDigest(digest, secretEntries);

    final Random random = createRandom();

    byte[] bytes = new byte[16];
    random.nextBytes(bytes);
    digest.update(bytes);

    final long m = System.nanoTime();
    digest.update((byte) ((m >>> 56) & 0xFF));
    digest.update((byte) ((m >>> 48) & 0xFF));
    digest.update((byte) ((m >>> 40) & 0xFF));
    digest.update((byte) ((m >>> 32) & 0xFF));
    digest.update((byte) ((m >>> 24) & 0xFF));
    digest.update((byte) ((m >>> 16) & 0xFF));
    digest.update((byte) ((m >>> 8) & 0xFF));
    digest.update((byte) ((m) & 0xFF));

    return toHex(digest);
  }

  private Random createRandom() {
    return new Random();
  }

  private void updateDigest(MessageDigest digest, List<LicenseEntry> entries) throws LicenseException {
    // Entries are hashed as their 'key: value' UTF-8 text back to back with no separator, so 'A:
    // b' followed by 'C: d' digests the same bytes as 'A: bC: d'; entries whose text starts with
    // '#' are skipped.
    for (LicenseEntry entry : entries) {
      if (entry.isComment()) {
        continue;
      }

      try {
        digest.update(entry.toString().getBytes(ENCODING));
      } catch (UnsupportedEncodingException e) {
        throw LicenseException.wrap(e);
      }
    }
  }

  private String toHex(MessageDigest digest) {
    // Expects the 20-byte SHA-1 result, which LicenseLogger.toHex turns into 40 lowercase hex
    // digits.
    return LicenseLogger.toHex(digest.digest());
  }

  private MessageDigest newSha1Digest() throws LicenseException {
    try {
      return MessageDigest.getInstance(DIGEST_ALGORITHM);
    } catch (NoSuchAlgorithmException e) {
      throw LicenseException.wrap(e);
    }
  }

  private void parseLicense(Reader reader, final Set<KeyHolder> keys) throws LicenseException {
    // Plain entries are filled even when decryption fails later; an empty encoded block leaves the
    // secret list empty.
    String ciphered = readEntries(reader, plainEntries);
    if (ciphered.length() == 0) {
      return;
    }

    String plain = decrypt(ciphered, keys);
    // decrypt returns null after a logged decoding failure; the secret list then stays empty, and
    // isValid later fails for the missing CS.
    if (plain == null) {
      return;
    }

    Reader stringReader = new StringReader(plain);
    try {
      // The decrypted text uses the same line format, so the same routine parses it; any
      // encoded-looking lines inside it are discarded because the return value is ignored.
      readEntries(stringReader, secretEntries);
    } finally {
      try {
        stringReader.close();
      } catch (IOException e) {
        LicenseLogger.getInstance().log(e, e.getMessage());
      }
    }
  }

  /**
   * Blank lines are skipped, and '#' lines and colon-less free text become keyless entries.
   * Colon-less lines made only of key characters are joined into the encoded block. The rest are
   * split at the first colon, e.g. 'Note: x: y' gives key 'Note' and value 'x: y'.
   */
  private static String readEntries(Reader reader, List<LicenseEntry> list) throws LicenseException {
    final BufferedReader bufferedReader = new BufferedReader(reader);

    final StringBuilder encodedData = new StringBuilder();

    while (true) {
      final String line;
      try {
        line = bufferedReader.readLine();
      } catch (IOException e) {
        throw LicenseException.wrap(e);
      }

      if (line == null) {
        break;
      }

      final String trimmedLine = line.trim();
      if (trimmedLine.length() == 0) {
        continue;
      }

      if (trimmedLine.startsWith(COMMENT_PREFIX)) {
        list.add(new LicenseEntry(null, trimmedLine));
        continue;
      }

      final int index = trimmedLine.indexOf(KEY_SEPARATOR);
      if (index < 0) {
        // Such a line, e.g. one line of a wrapped cipher block, is appended without a separator,
        // so the block may span several lines.
        if (isKeyChars(trimmedLine)) {
          encodedData.append(trimmedLine);
          continue;
        }

        list.add(new LicenseEntry(null, trimmedLine));
        continue;
      }


      final String key = trimmedLine.substring(0, index).trim();
      final String value = trimmedLine.substring(index + 1).trim();
      final LicenseEntry licenseEntry = new LicenseEntry(key, value);
      list.add(licenseEntry);
    }

    return encodedData.toString().trim();
  }

  /**
   * True when every character is '@', one of RegistrationCipher.SYMBOLS or one of
   * ExtraChars.getChars(); an empty string passes, but readEntries never passes one.
   */
  private static boolean isKeyChars(String str) {
    for (int i = 0; i < str.length(); i++) {
      final char ch = str.charAt(i);

      boolean isKey = false;

      if (ch == '@') {
        isKey = true;
      }

      for (char s : RegistrationCipher.SYMBOLS) {
        if (ch == s) {
          isKey = true;
          break;
        }
      }

      for (char s : ExtraChars.getChars()) {
        if (ch == s) {
          isKey = true;
          break;
        }
      }

      if (!isKey) {
        return false;
      }
    }

    return true;
  }

  @Nullable
  private String decrypt(String str, Set<KeyHolder> keys) throws LicenseException {
    RegistrationCipher cipher = RegistrationCipher.getDefault();

    // Failures tied to the data or the key are logged and give null, which leaves the license
    // invalid; a missing algorithm or padding scheme in the JVM throws instead.
    try {
      return cipher.decrypt(str, keys);
    } catch (IOException e) {
      LicenseLogger.getInstance().log(e, e.getMessage());
      return null;
    } catch (InvalidKeyException e) {
      LicenseLogger.getInstance().log(e, e.getMessage());
      return null;
    } catch (BadPaddingException e) {
      LicenseLogger.getInstance().log(e, e.getMessage());
      return null;
    } catch (NoSuchAlgorithmException e) {
      LicenseLogger.getInstance().log(e, e.getMessage());
      throw LicenseException.wrapWithMessage(e, "Failed to read a registration key: " +
          "try to use newer version of JVM or contact us at support@vendor.example");
    } catch (IllegalBlockSizeException e) {
      LicenseLogger.getInstance().log(e, e.getMessage());
      return null;
    } catch (NoSuchPaddingException e) {
      LicenseLogger.getInstance().log(e, e.getMessage());
      throw LicenseException.wrapWithMessage(e, "Failed to read a registration key: " +
          "try to use newer version of JVM or contact us at support@vendor.example");
    }
  }

  public void save(File file, KeyHolder keyHolder) throws LicenseException {
    // Writes to a sibling '.tmp' file first and then replaces the target by delete and rename, so
    // a write that throws IOException leaves the existing key file in place.
    final File tmpFile = new File(file.getParentFile(), file.getName() + ".tmp");

    Writer writer = null;
    OutputStream os = null;
    try {
      os = new BufferedOutputStream(new FileOutputStream(tmpFile));
      writer = new OutputStreamWriter(os, ENCODING);
      write(writer, keyHolder);
    } catch (IOException e) {
      // Try to delete invalid temporary file
      if (!tmpFile.delete()) {
        LicenseLogger.getInstance().log(null, "Failed to delete tmp file '%s'", tmpFile);
      }
      throw LicenseException.wrap(e);
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException e) {
          LicenseLogger.getInstance().log(e, e.getMessage());
        }
      }
      if (os != null) {
        try {
          os.close();
        } catch (IOException e) {
          LicenseLogger.getInstance().log(e, e.getMessage());
        }
      }
    }

    // A failed delete or rename is only logged and save still returns normally; after a failed
    // rename, the new content stays in the '.tmp' file.
    if (file.exists() && !file.delete()) {
      LicenseLogger.getInstance().log(null, "Failed to delete a registration key file '%s'", file);
    }

    final boolean rename = tmpFile.renameTo(file);
    if (!rename) {
      LicenseLogger.getInstance().log(null, "Failed to rename tmp file to a registration key file", rename);
    }
  }

  public void write(Writer writer, KeyHolder keyHolder) throws LicenseException {
    // Plain entries come first as text, followed by the encrypted secret entries, which is the
    // layout readEntries expects.
    writeEntries(writer, plainEntries);
    writeEncrypted(writer, keyHolder);
  }

  private void writeEncrypted(Writer writer, KeyHolder keyHolder) throws LicenseException {
    final String ciphered = encryptSecretEntries(keyHolder);

    final BufferedReader reader = new BufferedReader(new StringReader(ciphered));
    final BufferedWriter bufferedWriter = new BufferedWriter(writer);

    IOException ex = null;
    try {
      while (true) {
        String line = reader.readLine();
        // newLine runs before the null check, so the block starts with a line break and ends with
        // one extra; e.g. cipher text 'AB' and 'CD' on two lines is written as break, AB, break,
        // CD, break.
        bufferedWriter.newLine();

        if (line == null) {
          break;
        }

        bufferedWriter.write(line);
      }
    } catch (IOException e) {
      ex = e;
    } finally {
      // Flush runs even after a failed write so that buffered text reaches the caller's writer; a
      // flush failure replaces the earlier exception.
      try {
        bufferedWriter.flush();
      } catch (IOException e) {
        ex = e;
      }
    }

    if (ex != null) {
      throw LicenseException.wrap(ex);
    }
  }

  private String encryptSecretEntries(KeyHolder keyHolder) throws LicenseException {
    // A null holder, or one without a private key, throws before anything is encrypted, but only
    // after write has already emitted the plain entries.
    if (keyHolder == null || keyHolder.getPrivateKey() == null) {
      throw LicenseException.formattedNoCause("Failed to encrypt data: private key is missing.");
    }

    final StringWriter stringWriter = new StringWriter();
    try {
      writeEntries(stringWriter, secretEntries);
    } finally {
      try {
        stringWriter.close();
      } catch (IOException e) {
        LicenseLogger.getInstance().log(e, e.getMessage());
      }
    }

    // The plaintext is the secret entries in the same 'key: value' line format that readEntries
    // parses after decryption.
    final String plain = stringWriter.getBuffer().toString();

    final RegistrationCipher cipher = RegistrationCipher.forKey(keyHolder, CipherSettings.DEFAULT);
    try {
      return cipher.encrypt(plain);
    } catch (IOException e) {
      throw LicenseException.wrapWithMessage(e, "Failed to encrypt registration data");
    } catch (GeneralSecurityException e) {
      throw LicenseException.wrapWithMessage(e, "Failed to encrypt registration data");
    }
  }

  private void writeEntries(Writer writer, List<LicenseEntry> list) throws LicenseException {
    // The wrapper is never closed, so it flushes after each entry to push the text into the given
    // writer; line endings follow line.separator, and readLine accepts either form.
    final BufferedWriter bufferedWriter = new BufferedWriter(writer);

    for (LicenseEntry entry : list) {
      try {
        bufferedWriter.write(entry.toString());
        bufferedWriter.write(System.getProperty("line.separator", "\n"));
        bufferedWriter.flush();
      } catch (IOException e) {
        throw LicenseException.wrap(e);
      }
    }
  }

  @Override
  public int hashCode() {
    return 31 * plainEntries.hashCode() + secretEntries.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    License license = (License) o;

    // Comparison depends on order and compares entry keys case-sensitively, although lookups
    // ignore case.
    if (!secretEntries.equals(license.secretEntries)) {
      return false;
    }
    if (!plainEntries.equals(license.plainEntries)) {
      return false;
    }

    return true;
  }

  @Override
  public String toString() {
    return "License " + plainEntries + "; " + secretEntries;
  }

  // The names under which the 002 files (license key of PathMapper, RepositoryLicense,
  // RegistrationReporter, the install listeners; there called LicenseInfo) read the same values.

  @Nullable
  public String getId() {
    // Returns the secret LID, which changes with each copyWithFreshChecksums call.
    return getLid();
  }

  @Nullable
  public String getRegisteredFor() {
    return getName();
  }

  @Nullable
  public String getUrl() {
    return getName();
  }

  @Nullable
  public String getUserName() {
    return getPurchaseId();
  }

  @Nullable
  public String getLicenseKey() {
    return getRid();
  }

  @Nullable
  public String getRepositoryId() {
    return getRid();
  }

  public boolean isEap() {
    return isTrial();
  }

  public LicenseVersion getVersion() {
    return getSupportedVersions();
  }

  public LicenseVersion getScope() throws LicenseException {
    return getSupportedVersions();
  }

  public Date getUpgradeUntilTime() throws LicenseException {
    return getFreeUpgradesUntil();
  }

  public Date getStartDate() throws LicenseException {
    return getFreeUpgradesUntil();
  }

  public Date getExpireTime() throws LicenseException {
    return getExpirationDate();
  }

  public Date getEndDate() throws LicenseException {
    return getExpirationDate();
  }

  public int getGlobalCommittersLimit() throws LicenseException {
    return getCommitters();
  }

  public int getRepositoryLimit() throws LicenseException {
    return getCommitters();
  }

  public int getGitLabUsersLimit() throws LicenseException {
    return getGitLabUsers();
  }

  public int getCommitterLimit() throws LicenseException {
    return getGitLabUsers();
  }

  public int getGitCommittersLimit() throws LicenseException {
    return getGitCommitters();
  }

  public int getGitCommitterLimit() throws LicenseException {
    return getGitCommitters();
  }

  public int getSvnCommittersLimit() throws LicenseException {
    return getSubversionCommitters();
  }

  public int getGitUsersLimit() throws LicenseException {
    return getSubversionCommitters();
  }

  public int getCommittersLimit() throws LicenseException {
    return getCommittersPerRepository();
  }

  public int getGlobalCommitterLimit() throws LicenseException {
    return getCommittersPerRepository();
  }

  public int getRepositoriesLimit() throws LicenseException {
    return getRepositories();
  }

  public int getUpgradeLimit() throws LicenseException {
    return getRepositories();
  }

  // The names under which the 006 files (there called license.SyncContext: AbstractBuilder,
  // RegistrationTask) read the same values.

  @Nullable
  public String getKeyData() {
    return getLid();
  }

  @Nullable
  public String getKeyId() {
    return getLid();
  }

  @Nullable
  public String getEdition() {
    return getName();
  }

  public Date getUpgradeUntil() throws LicenseException {
    return getFreeUpgradesUntil();
  }

  @Nullable
  public String getSupportedRepositoryIds() {
    return getRid();
  }

  /**
   * A server key: one issued for any repository (its repository id is the wildcard "*") rather
   * than for one repository (002 RegistrationTask).
   */
  public boolean isServerLicense() {
    // A missing RID gives false.
    return "*".equals(getSupportedRepositoryIds());
  }

  /**
   * The licensee the key is registered to (006 cli.UnregisterReporter's name of getRegisteredFor()).
   */
  @Nullable
  public String getRegisteredBy() {
    return getRegisteredFor();
  }

  /*
   * The names 006 cli.RegisterConsole prints the key's limits under.
   */

  public int getGitlabUsersLimit() throws LicenseException {
    // Same value as getGitLabUsers: -1 when the entry is absent or unlimited.
    return getGitLabUsers();
  }

  public Date getUpgradesUntil() throws LicenseException {
    return getFreeUpgradesUntil();
  }
}
