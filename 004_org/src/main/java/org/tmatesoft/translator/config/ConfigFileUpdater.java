/*
 * Rewrites the comments in an existing config file to match a new message catalog while leaving
 * the settings as they are. apply loads the file as a ConfigFile and, for the header, each section
 * and each entry in each subsection, maps the comment built from the original catalog to the one
 * built from the updated catalog, skipping any whose text is unchanged. The raw file is then
 * decoded, its line endings are turned into "\n", and each pattern replaces its first match in
 * insertion order. The result is saved through ConfigFile when it loaded, otherwise written to a
 * temp file that is renamed over the original.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.util.MessageCatalog;
import org.tmatesoft.translator.util.TranslatorException;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;

public class ConfigFileUpdater {
    @NotNull
    private final File file;
    @NotNull
    private final MessageCatalog originalFormatter;
    @NotNull
    private String encoding;
    @NotNull
    private final MessageCatalog updatedFormatter;
    @NotNull
    private String configName;

    public ConfigFileUpdater(File file, String configName, MessageCatalog originalFormatter, MessageCatalog updatedFormatter, String encoding) {
        // The absolute path makes getParentFile in apply non-null even for a bare file name; a
        // null file makes apply return at once.
        this.file = file == null ? null : file.getAbsoluteFile();
        this.originalFormatter = originalFormatter;
        // "config" is the key later passed to getHeader, the same key ConfigWriter uses for its
        // header comment.
        this.configName = configName == null ? "config" : configName;
        this.updatedFormatter = updatedFormatter;
        // The same encoding decodes the file and encodes the rewritten text in the temp-file path.
        this.encoding = encoding == null ? "UTF-8" : encoding;
    }

    public void apply() {
        if (file == null || originalFormatter == null || updatedFormatter == null) {
            return;
        }

        // LinkedHashMap keeps insertion order: the header first, then each section followed by its
        // entries, and replacements run in that order.
        final Map<Pattern, String> replace = new LinkedHashMap<Pattern, String>();
        // Added before loading, so the header comment is still rewritten when the file fails to
        // load.
        addHeaderPattern(configName, replace);
        final ConfigFile configFile = ConfigFile.create(file, file.getParentFile());
        boolean configFileOK = false;
        try {
            configFile.load();
            // Set only when load succeeds; it chooses between saving through configFile and the
            // temp-file rename.
            configFileOK = true;

            for (String s : configFile.getSectionNames()) {
                final OptionValue section = OptionValue.create(s);
                addSectionPattern(section, replace);
                final Set<String> subsections = new LinkedHashSet<String>();
                // null stands for names directly in the section and is visited before the named
                // subsections.
                subsections.add(null);
                subsections.addAll(configFile.getSubsectionNames(section));
                for (String subsection : subsections) {
                    for (ConfigEntry entry : configFile.getEntries(section, subsection)) {
                        addEntryPattern(entry, replace);
                    }
                }
            }
        } catch (Exception e) {
            // load reports a TranslatorException without declaring it
            Log2.getInstance().error(e);
        }

        final byte[] rawData;
        try {
            rawData = SVNFileUtil.readFully(file);
        } catch (SVNException e) {
            Log2.getInstance().error(e);
            return;
        }

        final String originalContents;
        try {
            originalContents = new String(rawData, encoding);
        } catch (UnsupportedEncodingException e) {
            Log2.getInstance().error(e);
            return;
        }

        // Turning CR LF and lone CR into LF lets patterns built with "\n" match files from any
        // platform; the written file keeps LF only.
        String contents = originalContents.replace("\r\n", "\n").replace("\r", "\n");
        for (Pattern p : replace.keySet()) {
            String r = replace.get(p);
            // replaceFirst changes only the first occurrence of each pattern, so repeated comment
            // text is changed once per entry that added a pattern for it.
            contents = p.matcher(contents).replaceFirst(r);
        }

        if (configFileOK) {
            try {
                configFile.setContents(contents);
                configFile.save();
            } catch (TranslatorException e) {
                Log2.getInstance().error(e);
            }
        } else {
            File tmpFile = null;
            try {
                // When the file did not load, the text is written to a temp file and renamed onto
                // the original; finally deletes the temp file whenever one was created.
                tmpFile = FileUtil.createTempFile();
                FileUtil.write(tmpFile, contents.getBytes(encoding));
                SVNFileUtil.rename(tmpFile, file);
            } catch (GitKitException2 e) {
                Log2.getInstance().error(e);
            } catch (SVNException e) {
                Log2.getInstance().error(e);
            } catch (UnsupportedEncodingException e) {
                Log2.getInstance().error(e);
            } finally {
                if (tmpFile != null) {
                    FileUtil.delete(tmpFile);
                }
            }
        }
    }

    private void addHeaderPattern(String header, Map<Pattern, String> replace) {
        final String originalComment = ConfigWriter.formatComment(originalFormatter.getHeader(header));
        final String updatedComment = ConfigWriter.formatComment(updatedFormatter.getHeader(header));
        if (originalComment.equals(updatedComment)) {
            return;
        }
        Pattern pattern;
        // With no old header, "^" without MULTILINE matches only the start of the contents, so the
        // new comment is put at the very top.
        if ("".equals(originalComment)) {
            pattern = Pattern.compile("^");
        } else if ("".equals(updatedComment)) {
            // The trailing "\n" is matched too, so removing the header leaves no empty line
            // behind.
            pattern = Pattern.compile(originalComment + "\n", Pattern.LITERAL);
        } else {
            pattern = Pattern.compile(originalComment, Pattern.LITERAL);
        }
        // quoteReplacement keeps "$" and "\" in the comment text literal instead of group
        // references.
        replace.put(pattern, Matcher.quoteReplacement(updatedComment));
    }

    private void addSectionPattern(OptionValue section, Map<Pattern, String> replace) {
        final String originalComment = ConfigWriter.formatComment(originalFormatter.getSection(section.getName()));
        final String updatedComment = ConfigWriter.formatComment(updatedFormatter.getSection(section.getName()));
        if (originalComment.equals(updatedComment)) {
            return;
        }
        if ("".equals(originalComment)) {
            // With no old comment, the literal "[name]" header is the anchor: for section core and
            // new comment "# Core\n", "[core]" becomes "# Core\n\n[core]".
            replace.put(Pattern.compile("[" + section.getName() + "]", Pattern.LITERAL),
                    Matcher.quoteReplacement(updatedComment + "\n" + "[" + section.getName() + "]"));
        } else {
            Pattern pattern;
            if ("".equals(updatedComment)) {
                // ConfigWriter frames section comments with "# " lines, so text "Core" appears as
                // "# \n# Core\n# \n"; the pattern takes all but the last newline, removing the
                // framing lines with the text.
                pattern = Pattern.compile("# \n" + originalComment + "# ", Pattern.LITERAL);
            } else {
                pattern = Pattern.compile(originalComment, Pattern.LITERAL);
            }
            replace.put(pattern, Matcher.quoteReplacement(updatedComment));
        }
    }

    private void addEntryPattern(ConfigEntry entry, Map<Pattern, String> replace) {
        // Entry comments are indented with TAB, matching how ConfigWriter.writeEntry places them.
        final String originalComment = ConfigWriter.formatComment(originalFormatter.getSectionDescription(entry), true);
        final String updatedComment = ConfigWriter.formatComment(updatedFormatter.getSectionDescription(entry), true);
        if (originalComment.equals(updatedComment)) {
            return;
        }

        if ("".equals(originalComment)) {
            // With no old comment, the "\tname =" line written by ConfigWriter is the anchor, and
            // the new comment goes just above it.
            replace.put(Pattern.compile(ConfigWriter.TAB + entry.getName() + " =", Pattern.LITERAL),
                    Matcher.quoteReplacement(updatedComment + "\n" + ConfigWriter.TAB + entry.getName() + " ="));
        } else {
            replace.put(Pattern.compile(originalComment, Pattern.LITERAL),
                    Matcher.quoteReplacement(updatedComment));
        }
    }
}
