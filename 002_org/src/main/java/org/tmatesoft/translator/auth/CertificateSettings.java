/*
 * Looks up a certificate file path and its password for a credential entry in a plain settings
 * file, under the "certificate" group. Each lookup first tries the setting in the section named by
 * the entry key. It then falls back to the group-wide setting, so one default certificate can
 * serve every entry while single entries override it.
 */
package org.tmatesoft.translator.auth;

import java.io.File;

import org.tmatesoft.translator.config.Setting;
import org.tmatesoft.translator.config.SettingGroup;
import org.tmatesoft.translator.config.TranslatorConfig;

public class CertificateSettings implements CredentialStore {

    private static final SettingGroup CERTIFICATE_KEY = SettingGroup.forName("certificate");

    private static final Setting FILE_SETTING = Setting.find(CERTIFICATE_KEY.getName(), null, "file");
    private static final Setting PASSWORD_SETTING = Setting.find(CERTIFICATE_KEY.getName(), null, "password");

    private final TranslatorConfig settingsStore;

    public CertificateSettings(TranslatorConfig settingsStore) {
        this.settingsStore = settingsStore;
    }

    public static CertificateSettings open(File certFile) {
        // Uses the certificate file's own directory as the configuration directory.
        return open(certFile, certFile.getParentFile());
    }

    public static CertificateSettings open(File certFile, File configDir) {
        final TranslatorConfig store = TranslatorConfig.ofPlain(certFile, configDir);
        // Loads before wrapping, so the getters read values that are already parsed.
        store.load();

        return new CertificateSettings(store);
    }

    @Override
    public File getCertificateFile(String entryKey) {
        if (entryKey != null) {
            final Setting certFileSetting = FILE_SETTING.withSection(entryKey);

            final File file = settingsStore.getPath(certFileSetting);
            if (file != null) {
                return file;
            }
        }

        // Reached for a null key or when the section has no file setting; this may itself return
        // null.
        return settingsStore.getPath(FILE_SETTING);
    }

    @Override
    public String getPassword(String entryKey) {
        if (entryKey != null) {
            final Setting passwordSetting = PASSWORD_SETTING.withSection(entryKey);

            final String password = settingsStore.getString(passwordSetting);
            if (password != null) {
                return password;
            }
        }

        return settingsStore.getString(PASSWORD_SETTING);
    }
}
