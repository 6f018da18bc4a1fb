/*
 * Rewrites the descriptive comments in a configuration file, swapping header, section and setting
 * texts taken from one message catalog for those from another while leaving the settings
 * themselves alone. apply builds an ordered map from literal patterns to replacement strings: the
 * top-level header first, then, if the file parses as a config, one entry per section and per
 * setting found in it. Each pattern replaces only its first match in the file text, in insertion
 * order. The result is saved through the parsed config object when loading worked, and otherwise
 * written as plain bytes over the original file.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.MessageCatalog;
import org.tmatesoft.translator.util.TranslatorException;

public class ConfigPatcher {

	private final File file;
	private final MessageCatalog baseSource;
	private final MessageCatalog targetSource;
	private String configName;
	private String charset;

	public ConfigPatcher(File file, String configName, MessageCatalog baseSource,
			MessageCatalog targetSource, String charset) {

		// Made absolute so that getParentFile in apply is not null for a bare relative file name.
		this.file = file != null ? file.getAbsoluteFile() : null;
		this.baseSource = baseSource;
		this.configName = configName != null ? configName : "confing";
		this.targetSource = targetSource;
		// The same charset decodes the file and encodes the patched text in the plain-file branch.
		this.charset = charset != null ? charset : "UTF-8";
	}

	/**
	 * Does nothing when the file or either catalog is null; every later failure is logged rather
	 * than thrown.
	 */
	public void apply() {
		// validate input parameters
		if (file == null) {
			return;
		}
		if (baseSource == null) {
			return;
		}
		if (targetSource == null) {
			return;
		}

		// prepare replacement map
		final Map replacementMap = new LinkedHashMap();
		// add replacements for root config
		addBlockReplacement(configName, replacementMap);

		// add possible replacements
		boolean configParsed = false;
		// try to load config file
		TranslatorConfig config = TranslatorConfig.ofPlain(file, file.getParentFile());
		// If loading fails, configParsed stays false and only the header replacement added before
		// this block is applied.
		try {
			config.load();
			configParsed = true;

			// add replacement for known setting etc.
			for (String sectionText : (Set<String>) config.getSections()) {
				SettingGroup section = SettingGroup.forName(sectionText);
				addSectionReplacement(section, replacementMap);

				final Set subSections = new LinkedHashSet();
				// null stands for settings outside any subsection; the LinkedHashSet visits it
				// first and drops duplicate names.
				subSections.add(null);
				subSections.addAll(config.getSubsections(section));

				for (Iterator subIt = subSections.iterator(); subIt.hasNext();) {
					String subSection = (String) subIt.next();
					for (Iterator it = config.getNames(section, subSection).iterator(); it.hasNext();) {
						Setting setting = (Setting) it.next();
						addPropertyReplacement(setting, replacementMap);
					}
				}
			}
		} catch (TranslatorException e) {
			// could not load it, plain text replacements are used
			Log.getInstance().error(e);
		}

		// read base file
		byte[] data = null;
		try {
			data = SVNFileUtil.readFully(file);
		} catch (SVNException e) {
			Log.getInstance().error(e);
			return;
		}

		// apply replacements to base file data
		String versionAsText = null;
		try {
			versionAsText = new String(data, charset);
		} catch (UnsupportedEncodingException e) {
			Log.getInstance().error(e);
			return;
		}
		// Catalog-derived patterns use "\n", so CRLF and lone CR are folded first; the written
		// result keeps LF endings.
		versionAsText = versionAsText.replace("\r\n", "\n").replace("\r", "\n");

		for (Iterator it = replacementMap.keySet().iterator(); it.hasNext();) {
			Pattern replaceMe = (Pattern) it.next();
			String replaceWith = (String) replacementMap.get(replaceMe);
			Matcher m = replaceMe.matcher(versionAsText);

			// Only the first occurrence is replaced, and since entries run in map order, later
			// patterns see text already changed by earlier ones.
			versionAsText = m.replaceFirst(replaceWith);
		}

		// write back changed data
		if (configParsed) {
			// write new file to config object
			try {
				// The edited text is reparsed into the config so that save writes it through the
				// config object.
				config.loadFromText(versionAsText);
				// finally write file
				config.save();
			} catch (TranslatorException e) {
				Log.getInstance().error(e);
			}
		} else {
			// write new data to plain file
			File targetFile = null;
			try {
				// The bytes go to a temporary file that is then renamed over the original; finally
				// calls deleteFile on that temporary path whatever the outcome.
				targetFile = FileUtil.createTempFile();
				FileUtil.writeBytes(targetFile, versionAsText.getBytes(charset));
				SVNFileUtil.rename(targetFile, file);
			} catch (GitKitException2 e) {
				Log.getInstance().error(e);
			} catch (SVNException e) {
				Log.getInstance().error(e);
			} catch (UnsupportedEncodingException e) {
				Log.getInstance().error(e);
			} finally {
				if (targetFile != null) {
					FileUtil.deleteFile(targetFile);
				}
			}
		}
	}

	/**
	 * Both headers pass through TextNormalizer.comment before comparing, so patterns match the
	 * commented form found in the file; equal headers add no entry.
	 */
	private void addBlockReplacement(String blockName, Map replacementMap) {
		String baseBlock = baseSource.getHeader(blockName);
		baseBlock = TextNormalizer.comment(baseBlock);
		String newBlock = targetSource.getHeader(blockName);
		newBlock = TextNormalizer.comment(newBlock);
		if (baseBlock.equals(newBlock)) {
			return;
		}
		final Pattern pattern;

		// The non-literal "^" matches at position 0, so replaceFirst inserts the new header before
		// the first character of the file.
		if ("".equals(baseBlock)) {
			// replace beginning of text with block
			pattern = Pattern.compile("^");
		} else if ("".equals(newBlock)) {
			// The trailing newline is part of the pattern so removing the header does not leave an
			// empty line behind.
			pattern = Pattern.compile(baseBlock + "\n", Pattern.LITERAL);
		} else {
			pattern = Pattern.compile(baseBlock, Pattern.LITERAL);
		}
		// quoteReplacement keeps any "$" or "\" in catalog text from being read as group
		// references.
		replacementMap.put(pattern, Matcher.quoteReplacement(newBlock));
	}

	private void addSectionReplacement(SettingGroup section, Map replacementMap) {
		String baseSection = baseSource.getSection(section.getName());
		baseSection = TextNormalizer.comment(baseSection);
		String newSection = targetSource.getSection(section.getName());
		newSection = TextNormalizer.comment(newSection);
		if (baseSection.equals(newSection)) {
			return;
		}
		final Pattern pattern;

		// With no old description, the first literal "[name]" header is replaced by the new text,
		// a newline and the same header again.
		if ("".equals(baseSection)) {
			// insert new section text before the section header
			pattern = Pattern.compile("[" + section.getName() + "]", Pattern.LITERAL);
			replacementMap.put(pattern, Matcher.quoteReplacement(newSection + "\n" + "[" + section.getName() + "]"));
		} else {
			if ("".equals(newSection)) {
				// remove section text enclosed in "# " markers
				pattern = Pattern.compile("# \n" + baseSection + "# ", Pattern.LITERAL);
			} else {
				pattern = Pattern.compile(baseSection, Pattern.LITERAL);
			}
			replacementMap.put(pattern, Matcher.quoteReplacement(newSection));
		}
	}

	/**
	 * Same scheme as sections, but descriptions use comment(..., true) and the insertion anchor is
	 * a tab-indented "name =" line.
	 */
	private void addPropertyReplacement(Setting setting, Map replacementMap) {
		String baseValue = baseSource.getSettingDescription(setting.getGroup().getName(), setting.getName());
		baseValue = TextNormalizer.comment(baseValue, true);
		String newValue = targetSource.getSettingDescription(setting.getGroup().getName(), setting.getName());
		newValue = TextNormalizer.comment(newValue, true);
		if (baseValue.equals(newValue)) {
			return;
		}
		final Pattern pattern;

		// For a setting named url with no old text, the first "\turl =" becomes the new text, a
		// newline, then "\turl =".
		if ("".equals(baseValue)) {
			// insert value text before the setting line
			pattern = Pattern.compile("\t" + setting.getName() + " =", Pattern.LITERAL);
			replacementMap.put(pattern, Matcher.quoteReplacement(newValue + "\n" + "\t" + setting.getName() + " ="));
		} else {
			pattern = Pattern.compile(baseValue, Pattern.LITERAL);
			replacementMap.put(pattern, Matcher.quoteReplacement(newValue));
		}
	}

}
