// Stands in for the org.tmatesoft.svn library: credentials kept in a Subversion "auth" directory, one file a realm (Subversion's hash format).
package org.tmatesoft.svn.core.internal.wc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSLAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;

public class DefaultSVNPersistentAuthenticationProvider implements ISVNAuthenticationProvider {

    private final File directory;
    private final String userName;
    private final ISVNAuthenticationStorageOptions storageOptions;

    /** directory is the "auth" folder of a configuration directory; userName, if given, is the only user looked up. */
    public DefaultSVNPersistentAuthenticationProvider(File directory, String userName, ISVNAuthenticationStorageOptions storageOptions,
                                                      DefaultSVNOptions options, ISVNHostOptionsProvider hostOptions) {
        // The options and hostOptions arguments are ignored, and passwords are kept only in this
        // file with passtype simple; SVNKit can also use the platform password stores that its
        // settings name.
        this.directory = directory;
        this.userName = userName;
        this.storageOptions = storageOptions == null ? ISVNAuthenticationStorageOptions.DEFAULT : storageOptions;
    }

    /** The file name of a realm's credentials: the MD5 of the realm, as Subversion names them. */
    protected String getAuthFileName(String realm) {
        try {
            StringBuilder result = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(realm.getBytes(StandardCharsets.UTF_8))) {
                result.append(String.format("%02x", b & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    protected String preprocessRealm(String realm) {
        return realm;
    }

    public SVNAuthentication requestClientAuthentication(String kind, SVNURL url, String realm, SVNErrorMessage errorMessage,
                                                         SVNAuthentication previousAuth, boolean authMayBeStored) {
        if (errorMessage != null || realm == null) {
            // what is stored was just refused
            return null;
        }
        Map<String, String> values = read(new File(new File(directory, kind), getAuthFileName(preprocessRealm(realm))));
        String user = values.get("username");
        if (values.isEmpty() || (userName != null && user != null && !userName.equals(user))) {
            return null;
        }
        if (ISVNAuthenticationManager.PASSWORD.equals(kind)) {
            String password = values.get("password");
            return password == null ? null : new SVNPasswordAuthentication(user, password, authMayBeStored, url, false);
        } else if (ISVNAuthenticationManager.USERNAME.equals(kind)) {
            return user == null ? null : new SVNUserNameAuthentication(user, authMayBeStored, url, false);
        } else if (ISVNAuthenticationManager.SSH.equals(kind)) {
            String key = values.get("key");
            int port = values.containsKey("port") ? Integer.parseInt(values.get("port")) : -1;
            return key != null ? new SVNSSHAuthentication(user, new File(key), values.get("passphrase"), port, authMayBeStored, url, false)
                    : new SVNSSHAuthentication(user, values.get("password"), port, authMayBeStored, url, false);
        } else if (ISVNAuthenticationManager.SSL.equals(kind)) {
            String file = values.get("cert");
            return new SVNSSLAuthentication(file == null ? null : new File(file), values.get("passphrase"), authMayBeStored, url, false);
        }
        return null;
    }

    /** Writes the credential into the realm's file, unless its password may not be kept as plain text. */
    public void saveAuthentication(SVNAuthentication auth, String kind, String realm) throws SVNException {
        if (auth == null || realm == null) {
            return;
        }
        String storedRealm = preprocessRealm(realm);
        ISVNAuthStoreHandler handler = storageOptions.getAuthStoreHandler();
        Map<String, String> values = new LinkedHashMap<>();
        if (auth instanceof SVNPasswordAuthentication) {
            values.put("passtype", "simple");
            if (handler == null || handler.canStorePlainTextPasswords(storedRealm, auth)) {
                values.put("password", ((SVNPasswordAuthentication) auth).getPassword());
            }
        } else if (auth instanceof SVNSSHAuthentication) {
            SVNSSHAuthentication ssh = (SVNSSHAuthentication) auth;
            boolean plain = handler == null || (ssh.getPrivateKeyFile() != null
                    ? handler.canStorePlainTextPassphrases(storedRealm, auth) : handler.canStorePlainTextPasswords(storedRealm, auth));
            if (ssh.getPrivateKeyFile() != null) {
                values.put("key", ssh.getPrivateKeyFile().getAbsolutePath());
                if (plain && ssh.getPassphrase() != null) {
                    values.put("passphrase", ssh.getPassphrase());
                }
            } else if (plain && ssh.getPassword() != null) {
                values.put("password", ssh.getPassword());
            }
            if (ssh.getPortNumber() >= 0) {
                values.put("port", String.valueOf(ssh.getPortNumber()));
            }
        } else if (auth instanceof SVNSSLAuthentication) {
            SVNSSLAuthentication ssl = (SVNSSLAuthentication) auth;
            if (ssl.getCertificateFile() != null) {
                values.put("cert", ssl.getCertificateFile().getAbsolutePath());
            }
            if (ssl.getPassword() != null && (handler == null || handler.canStorePlainTextPassphrases(storedRealm, auth))) {
                values.put("passphrase", ssl.getPassword());
            }
        }
        values.put("svn:realmstring", storedRealm);
        if (auth.getUserName() != null) {
            values.put("username", auth.getUserName());
        }
        write(new File(new File(directory, kind), getAuthFileName(storedRealm)), values);
    }

    private static Map<String, String> read(File file) {
        Map<String, String> values = new LinkedHashMap<>();
        if (!file.isFile()) {
            return values;
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            String key = null;
            String header;
            while ((header = readLine(in)) != null && !"END".equals(header)) {
                if (header.length() < 3) {
                    break;
                }
                int length = Integer.parseInt(header.substring(2).trim());
                byte[] data = in.readNBytes(length);
                readLine(in);
                String text = new String(data, StandardCharsets.UTF_8);
                if (header.charAt(0) == 'K') {
                    key = text;
                } else if (header.charAt(0) == 'V' && key != null) {
                    values.put(key, text);
                    key = null;
                }
            }
        } catch (IOException | RuntimeException e) {
            return new LinkedHashMap<>();
        }
        return values;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            line.write(b);
        }
        return b < 0 && line.size() == 0 ? null : new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void write(File file, Map<String, String> values) throws SVNException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            byte[] key = entry.getKey().getBytes(StandardCharsets.UTF_8);
            byte[] value = entry.getValue().getBytes(StandardCharsets.UTF_8);
            out.writeBytes(("K " + key.length + "\n").getBytes(StandardCharsets.US_ASCII));
            out.writeBytes(key);
            out.writeBytes(("\nV " + value.length + "\n").getBytes(StandardCharsets.US_ASCII));
            out.writeBytes(value);
            out.write('\n');
        }
        out.writeBytes("END\n".getBytes(StandardCharsets.US_ASCII));
        try {
            Files.createDirectories(file.getParentFile().toPath());
            File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
            Files.write(tmp.toPath(), out.toByteArray());
            try {
                Files.setPosixFilePermissions(tmp.toPath(), PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException e) {
                // not a POSIX file system
            }
            Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), e);
        }
    }
}
