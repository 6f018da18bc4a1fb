// Stands in for the org.tmatesoft.svn library: the client settings read from a Subversion configuration directory ("config" file).
package org.tmatesoft.svn.core.internal.wc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.svn.ISVNConnector;
import org.tmatesoft.svn.core.wc.ISVNConflictHandler;
import org.tmatesoft.svn.core.wc.ISVNMergerFactory;
import org.tmatesoft.svn.core.wc.ISVNOptions;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class DefaultSVNOptions implements ISVNOptions, ISVNHostOptionsProvider {

    private static final String DEFAULT_IGNORES = "*.o *.lo *.la *.al .libs *.so *.so.[0-9]* *.a *.pyc *.pyo __pycache__ *.rej *~ #*# .#* .*.swp .DS_Store";

    private final File configDirectory;
    private Map<String, Map<String, String>> config;

    public DefaultSVNOptions() {
        this(null, true);
    }

    /**
     * The stub never writes the configuration, so readOnly has no effect here; SVNKit saves
     * changed options back to the configuration directory unless readOnly is set.
     */
    public DefaultSVNOptions(File configDirectory, boolean readOnly) {
        this.configDirectory = configDirectory == null ? SVNWCUtil.getDefaultConfigurationDirectory() : configDirectory;
    }

    /** The configuration directory these options are read from (JavaHL reads its configuration there too). */
    public File getConfigDirectory() {
        return configDirectory;
    }

    public boolean isUseCommitTimes() {
        return isYes(get("miscellany", "use-commit-times"), false);
    }

    public String[] getIgnorePatterns() {
        String value = get("miscellany", "global-ignores");
        return split(value == null ? DEFAULT_IGNORES : value);
    }

    public Map applyAutoProperties(File file, Map target) {
        Map result = target == null ? new HashMap() : target;
        if (file == null || !isYes(get("miscellany", "enable-auto-props"), false)) {
            return result;
        }
        Map<String, String> autoProps = getConfig().get("auto-props");
        if (autoProps == null) {
            return result;
        }
        String name = file.getName();
        for (Map.Entry<String, String> entry : autoProps.entrySet()) {
            if (!matches(entry.getKey(), name)) {
                continue;
            }
            for (String assignment : entry.getValue().split(";")) {
                String trimmed = assignment.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                int eq = trimmed.indexOf('=');
                String propName = eq < 0 ? trimmed : trimmed.substring(0, eq).trim();
                String propValue = eq < 0 ? "" : trimmed.substring(eq + 1).trim();
                if (propValue.length() > 1 && propValue.startsWith("\"") && propValue.endsWith("\"")) {
                    propValue = propValue.substring(1, propValue.length() - 1);
                }
                if (!propName.isEmpty()) {
                    result.put(propName, propValue.isEmpty() && "svn:executable".equals(propName) ? "*" : propValue);
                }
            }
        }
        return result;
    }

    public ISVNMergerFactory getMergerFactory() {
        // Gives null in this stub, unlike SVNKit, which gives a default merger factory.
        return null;
    }

    public DateFormat getKeywordDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZ (EEE, dd MMM yyyy)", Locale.getDefault());
    }

    public String[] getPreservedConflictFileExtensions() {
        return split(get("miscellany", "preserved-conflict-file-exts"));
    }

    public boolean isAllowAllForwardMergesFromSelf() {
        return false;
    }

    public byte[] getNativeEOL() {
        return System.lineSeparator().getBytes(StandardCharsets.US_ASCII);
    }

    public String getNativeCharset() {
        String value = get("miscellany", "log-encoding");
        return value != null ? value : Charset.defaultCharset().name();
    }

    public Map getFileExtensionsToMimeTypes() {
        Map<String, String> result = new HashMap<>();
        String mimeTypesFile = get("miscellany", "mime-types-file");
        if (mimeTypesFile == null) {
            return result;
        }
        try {
            for (String line : Files.readAllLines(new File(mimeTypesFile).toPath(), StandardCharsets.UTF_8)) {
                String[] words = line.trim().split("\\s+");
                if (words.length < 2 || words[0].startsWith("#")) {
                    continue;
                }
                for (int i = 1; i < words.length; i++) {
                    result.put(words[i], words[0]);
                }
            }
        } catch (IOException e) {
            return result;
        }
        return result;
    }

    public ISVNConflictHandler getConflictResolver() {
        return null;
    }

    /** Subversion runs the tunnel that its configuration ([tunnels] of this directory, SVN_SSH) names; no own connector. */
    public ISVNConnector createTunnelConnector(SVNURL url) {
        return null;
    }

    private String get(String section, String name) {
        Map<String, String> values = getConfig().get(section);
        return values == null ? null : values.get(name);
    }

    private synchronized Map<String, Map<String, String>> getConfig() {
        if (config == null) {
            config = readIni(new File(configDirectory, "config"));
        }
        return config;
    }

    /** Subversion's configuration file: [section] headers, name = value lines, # comments, indented continuation lines. */
    static Map<String, Map<String, String>> readIni(File file) {
        Map<String, Map<String, String>> result = new HashMap<>();
        if (file == null || !file.isFile()) {
            return result;
        }
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Map<String, String> section = null;
            String lastName = null;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#") || line.trim().isEmpty()) {
                    continue;
                }
                if (line.startsWith("[") && line.trim().endsWith("]")) {
                    String name = line.trim();
                    section = result.computeIfAbsent(name.substring(1, name.length() - 1), k -> new LinkedHashMap<>());
                    lastName = null;
                } else if (section != null && Character.isWhitespace(line.charAt(0)) && lastName != null) {
                    section.put(lastName, section.get(lastName) + " " + line.trim());
                } else if (section != null) {
                    int separator = indexOfSeparator(line);
                    if (separator > 0) {
                        lastName = line.substring(0, separator).trim();
                        section.put(lastName, line.substring(separator + 1).trim());
                    }
                }
            }
        } catch (IOException e) {
            return result;
        }
        return result;
    }

    private static int indexOfSeparator(String line) {
        int eq = line.indexOf('=');
        int colon = line.indexOf(':');
        if (eq < 0) {
            return colon;
        }
        return colon < 0 ? eq : Math.min(eq, colon);
    }

    private static boolean isYes(String value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        String v = value.trim().toLowerCase(Locale.ROOT);
        return "yes".equals(v) || "true".equals(v) || "on".equals(v) || "1".equals(v);
    }

    private static String[] split(String value) {
        if (value == null || value.trim().isEmpty()) {
            return new String[0];
        }
        List<String> result = new ArrayList<>();
        for (String word : value.trim().split("\\s+")) {
            result.add(word);
        }
        return result.toArray(new String[0]);
    }

    /** A file-name glob of the [auto-props] section: * ? and [set]. */
    private static boolean matches(String glob, String name) {
        StringBuilder regex = new StringBuilder();
        for (char c : glob.toCharArray()) {
            switch (c) {
                case '*':
                    regex.append(".*");
                    break;
                case '?':
                    regex.append('.');
                    break;
                case '[':
                case ']':
                    regex.append(c);
                    break;
                default:
                    regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        try {
            return Pattern.matches(regex.toString(), name);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
