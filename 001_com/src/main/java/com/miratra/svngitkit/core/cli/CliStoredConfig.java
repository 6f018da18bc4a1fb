/*
 * Presents the repository's local git configuration as a JGit StoredConfig, read with "git config
 * --local --list" and written back one git config command per change. load replaces this object's
 * contents with the parsed listing. save reloads the file into a separate Config and compares it
 * with this object key by key. For each difference it issues an add, replace-all, unset-all or
 * remove-section command.
 */
package com.miratra.svngitkit.core.cli;

import com.miratra.svngitkit.core.internal.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.miratra.svngitkit.core.error.GitCommandException;
import com.miratra.svngitkit.core.error.GitKitException2;
import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.StoredConfig;
import org.jetbrains.annotations.NotNull;

public class CliStoredConfig extends StoredConfig {

	private final GitExecutor executor;

	public CliStoredConfig(GitExecutor executor) {
		this.executor = executor;
	}

	public void load() throws IOException, ConfigInvalidException {
		loadConfig(this,executor);
	}

	public void save() throws IOException {
		//Now we need to update the file
		try {
			Config orig = new Config();
			loadConfig(orig,executor);
			Set<String> sections = getSections();
			for(String section : sections) {
				Set<String> subsections = new HashSet<String>(getSubsections(section));
				// The null entry stands for the section's own keys that have no subsection.
				subsections.add(null);
				for(String subsection : subsections) {
					Set<String> keys = new HashSet<String>(getNames(section,subsection));
					// Keys found only in the file are included, so deleting a key here unsets it
					// in git.
					keys.addAll(orig.getNames(section,subsection));
					for(String key : keys) {
						String[] keySuffixes = getStringList(section,subsection,key);
						String[] origSuffixes = orig.getStringList(section,subsection,key);
						// When the file's values are a prefix of ours, only the extra values are
						// appended. For example, file [a] and ours [a, b] gives one --add of b,
						// while file [a, b] and ours [b] falls through to replacement.
						final String[] added = remainingSegments(origSuffixes,keySuffixes);
						if(added != null) {
							for(String sub : added) {
								addValue(section,subsection,key,sub);
							}
						} else if(keySuffixes.length == 0) {
							unsetAllValues(section,subsection,key);
						} else {
							// replace-all collapses the key to the first value, and the remaining
							// values are then appended in order.
							replaceAllValues(section,subsection,key,keySuffixes[0]);
							for(int i=1;i<keySuffixes.length;i++) {
								addValue(section,subsection,key,keySuffixes[i]);
							}
						}
					}
				}
				// Subsections that exist in the file but are gone from this config are dropped
				// whole.
				Set<String> remove = new HashSet<String>(orig.getSubsections(section));
				remove.removeAll(subsections);
				for(String subsection : remove) {
					removeSection(section,subsection);
				}
			}
			//Remove the remaining sections
			Set<String> delete = new HashSet<String>(orig.getSections());
			delete.removeAll(sections);
			for(String forDelete : delete) {
				removeSubsections(orig,forDelete);
			}
		}catch(GitKitException2 e) {
			throw new IOException(e);
		}
	}

	/**
	 * Parses the listing, where each line is key=value and a line without a valid key continues
	 * the previous value after a newline. For example, "a.b=x" followed by "y" gives the value
	 * "x\ny". Repeated keys collect their values in order of appearance, and the target config is
	 * emptied before the grouped values are stored.
	 */
	private static void loadConfig(Config orig,GitExecutor executor) throws IOException {

		//State variables
		Map<String, List<String>> config = new HashMap<String, List<String>>();
		try {
			//Get the config strings
			String configText = listLocalConfig(executor);
			String[] keyValPairs = configText.split("\n");
			List<String> previousArray = null; //The previous values array

			for(String keyValPairString : keyValPairs) {
				// The split happens at the first '=' only, so values may themselves contain '='.
				String[] keyValPair = keyValPairString.split("=", 2);

				//If it is a multi line value, we'll consider the value over multiple lines
				//keys are restrictive in what they can contain so we do the following.
				if(keyValPair.length < 2 || splitKey(keyValPair[0]) == null) {
					// A continuation line that comes before any key is dropped.
					if(previousArray != null) {
						String previousValue = previousArray.get(previousArray.size() - 1);
						previousArray.set(previousArray.size() - 1,
											  previousValue + "\n" + keyValPairString);
					}
					continue;
				}

				String key = keyValPair[0];
				String value = keyValPair[1];

				//Add the value to the array
				List<String> array = config.get(key);
				if(array == null) {
					array = new ArrayList<String>();
					config.put(key,array);
				}
				array.add(value);

				previousArray = array;
			}

			//Now write to our cached config
			try {
				// Clears whatever the config held before the parsed values are restored.
				orig.fromText("");
			} catch(ConfigInvalidException e) {
				throw new IOException(e);
			}

			//Now restore
			for(Map.Entry<String,List<String>> entry : config.entrySet()) {
				String key = entry.getKey();
				List<String> list = entry.getValue();
				// splitKey cannot give null here, because only keys it accepted were stored.
				String[] refs = Log.notNull(splitKey(key));
				(orig).setStringList(refs[0],refs[1],refs[2],list);
			}


		}catch(GitKitException2 e) {
			throw new IOException(e);
		}
	}

	/**
	 * Returns the tail of total when original is a prefix of it, and null otherwise; equal arrays
	 * give an empty array.
	 */
	private String[] remainingSegments(String[] original,
										   String[] total) {
		if(original.length > total.length) {
			return null;
		}
		for(int i=0;i<original.length;i++) {
			if(!original[i].equals(total[i])) {
				return null;
			}
		}
		String[] ret = new String[total.length - original.length];
		System.arraycopy(total,original.length,ret,0,ret.length);
		return ret;
	}

	@NotNull
	private static String listLocalConfig(GitExecutor executor) throws UnsupportedEncodingException {
		List<String> command = new ArrayList<String>();
		command.add("config");
		command.add("--local");
		command.add("--list");
		byte[] stringBytes = executor.run(command,null /*Just use default*/,null /*No input*/);
		// The output is decoded as UTF-8 rather than the platform default charset.
		return new String(stringBytes,"UTF-8");
	}

	private void addValue(String section, String subsection, String key, String value) {
		List<String> command = new ArrayList<String>();
		command.add("config");
		command.add("--local");
		command.add("--add");
		command.add(buildKey(section,subsection,key));
		command.add(value);
		executor.run(command,null /*Just use default*/,null /*No input*/);
	}

	private void unsetAllValues(String section, String subsection, String key) {
		List<String> command = new ArrayList<String>();
		command.add("config");
		command.add("--local");
		command.add("--unset-all");
		command.add(buildKey(section,subsection,key));
		executor.run(command,null /*Just use default*/,null /*No input*/);
	}

	private void removeSection(String section,String subsection) {
		List<String> command = new ArrayList<String>();
		command.add("config");
		command.add("--local");
		command.add("--remove-section");
		// git names a subsection section as section.subsection.
		command.add(subsection == null ? section : (section + "." + subsection));
		executor.run(command,null /*Just use default*/,null /*No input*/);
	}

	/**
	 * Removes the section together with all of its subsections.
	 */
	private void removeSubsections(Config orig, String forDelete) {
		Set<String> remove = new HashSet<String>(orig.getSubsections(forDelete));
		// null stands for the section without a subsection.
		remove.add(null);
		for(String delete : remove) {
			try {
				removeSection(forDelete, delete);
			}catch(GitCommandException e) {
				//A failure is only ignored for the section without subsection
				if(delete != null) {
					throw e;
				}
			}
		}
	}

	private void replaceAllValues(String section, String subsection, String key, String val) {
		List<String> command = new ArrayList<String>();
		command.add("config");
		command.add("--local");
		command.add("--replace-all");
		command.add(buildKey(section,subsection,key));
		command.add(val);
		executor.run(command,null /*Just use default*/,null /*No input*/);
	}

	/**
	 * Produces section.key or section.subsection.key; for example, (remote, origin, url) gives
	 * remote.origin.url.
	 */
	private static String buildKey(String section, String subsection, String key) {
		StringBuilder sb = new StringBuilder();
		sb.append(section);
		if(subsection != null) {
			sb.append(".");
			sb.append(subsection);
		}
		sb.append(".");
		sb.append(key);
		return sb.toString();
	}

	/**
	 * Splits "section.key" or "section.sub.key"; the subsection may contain dots. A key without
	 * a dot returns null.
	 */
	private static String[] splitKey(String key) {
		// For example, remote.my.origin.url gives [remote, my.origin, url], and core.bare gives
		// [core, null, bare].
		String[] keyParts = new String[3];
		String[] keyPartArr = key.split("\\.");
		if(keyPartArr.length >= 3) {
			keyParts[0] = keyPartArr[0];
			keyParts[1] = key.substring(key.indexOf('.') + 1, key.lastIndexOf('.'));
			keyParts[2] = key.substring(key.lastIndexOf('.') + 1);
		}else if(keyPartArr.length == 2) {
			keyParts[0] = keyPartArr[0];
			keyParts[1] = null;
			keyParts[2] = keyPartArr[1];
		} else {
			return null; //Invalid key
		}
		return keyParts;
	}
}
