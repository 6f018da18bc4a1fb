/*
 * Keeps Subversion properties as git attribute settings in a shared AttributeFileSet and turns
 * them back into properties. setPropertyValue maps a property name to an svn_ or svnc_ attribute
 * key and encodes the value as URL-encoded text or as base64. It stores the value inline, or, when
 * it is too long, stores the SET marker plus a blob written into rootTree at path/key.
 * readAttributes and writeAttribute reverse this into a PropertySink. Deletions go through
 * matchRules, which removes matching rules and then prunes the matching blob entries and any
 * directories they leave empty.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.NodeKind;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.StringCodec;
import com.miratra.svngitkit.core.internal.filter.PathFilter;
import com.miratra.svngitkit.core.internal.properties.DirectoryEntry;
import com.miratra.svngitkit.core.internal.properties.WorkItem;
import com.miratra.svngitkit.core.internal.ignore.AttrFilter;
import com.miratra.svngitkit.core.internal.ignore.AttrSetting;
import com.miratra.svngitkit.core.internal.ignore.AttrValue;
import com.miratra.svngitkit.core.internal.ignore.AttributeFile;
import com.miratra.svngitkit.core.internal.ignore.AttributeFileSet;
import com.miratra.svngitkit.core.internal.ignore.Handler;
import com.miratra.svngitkit.core.internal.ignore.IgnoreException;
import com.miratra.svngitkit.core.internal.ignore.IgnoreFilter;
import com.miratra.svngitkit.core.internal.ignore.IgnoreLoader;
import com.miratra.svngitkit.core.internal.ignore.PropertyUpdater;
import com.miratra.svngitkit.core.internal.autoprops.EntryLister;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNPropertyValue;

public abstract class AbstractAttributeHandler extends AbstractTreeHandler implements EntryLister
{
	/**
	 * Prefix for attributes derived from svn: properties, while svncPrefix marks all other
	 * properties; isSvnAttributeName accepts a key only if it starts with one of the two.
	 */
	public static final String svnPrefix = "svn" + "_";
	public static final String svncPrefix = "svnc" + "_";
	/**
	 * Shared by every handler instance and incremented by checkOverwrite on each conflict with the
	 * attributes file; nothing in this class resets it.
	 */
	public static int overwriteCount = 0;

	private final GitSvnRepository repository;
	private final DirectoryEntry rootTree;
	/**
	 * Static, so disableAttributeLoading affects every handler constructed afterwards; for those
	 * handlers attributeFile stays null and checkOverwrite does nothing.
	 */
	private static boolean attributesEnabled = true;
	/**
	 * Marks an inline value that holds base64 of raw bytes; text values whose encoding happens to
	 * begin with it are escaped with a leading backslash.
	 */
	private static final String base64Prefix = "base64encoded:";

	protected AttributeFileSet rules;
	/**
	 * Parsed from the repository attributes file at construction, or null when that file is
	 * missing or loading is disabled; only checkOverwrite reads it.
	 */
	private AttributeFile attributeFile;

	public AbstractAttributeHandler(@NotNull GitSvnRepository context, @NotNull DirectoryEntry rootTree, BranchBinding binding, @NotNull PathFilter config)
	{
		super(binding, config);

		this.repository = context;
		this.rootTree = rootTree;
		rules = new AttributeFileSet();

		// The attributes file is read and parsed once here, only when it is a regular file and
		// loading is enabled, so later changes on disk are not seen by this instance.
		File attributesFile = context.getLayout().getAttributesFile();
		if (attributesFile.isFile() && attributesEnabled)
		{
			Log.getInstance().debug("Attributes loading started");

			attributeFile = IgnoreLoader.parseAttributes("", FileUtil.readBytes(attributesFile),
					context.getCommitHandlerOrNull());

			Log.getInstance().debug("Attributes loading finished");
		}
		else
		{
			attributeFile = null;
		}
	}

	@Override
	public final void finishDirectory(WorkItem pWork, String pPath)
	{
		/* nop */
	}

	/**
	 * Passed to every PropertyUpdater, makes matchRules ignore directory matches when false, and
	 * is what the readAttributes and checkOverwrite handlers report from isFinished.
	 */
	public abstract boolean isRecursive();


	public static void disableAttributeLoading()
	{
		attributesEnabled = false;
	}

	/**
	 * Replaces the rule set that every later read, write and delete visits.
	 */
	public final void setRules(AttributeFileSet pRules)
	{
		rules = pRules;
	}

	/**
	 * Sets the specified attribute for the given path.
	 *
	 * @param pPath  The path to be set, relative to this handler's root.
	 * @param pName  The attribute name.
	 * @param pValue The attribute value, or null to remove it
	 */
	protected final void setAttribute(@NotNull String pPath, @NotNull final String pName, @Nullable AttrValue pValue)
	{
		// A null value removes rules whose attribute key equals pName exactly, so pName here must
		// already be an attribute key, unlike the SVN property name that setPropertyValue takes.
		if (pValue == null)
		{
			applyRule(pPath, new PathPredicate()
			{
				@Override
				public boolean matches(String pPath)
				{
					return pName.equals(pPath);
				}
			}, false);

		}
		else
		{
			PropertyUpdater visitor = PropertyUpdater.create(pPath, new AttrSetting(pName, pValue), isRecursive());
			rules.visit(visitor);
		}
	}

	/**
	 * Sets the specified property value for the given path as an attribute.
	 * Values that are too long are stored in a separate blob next to the path.
	 *
	 * @param pPath  The path to be set, relative to this handler's root.
	 * @param pName  The property name.
	 * @param pValue The property value, or null to delete it
	 * @return the corresponding AttrSetting instance
	 */
	@SneakyThrows
	protected final AttrSetting setPropertyValue(@NotNull String pPath, @NotNull final String pName, @Nullable SVNPropertyValue pValue)
	{
		AttrSetting attrSetting;

		// Deleting compares pName with keys mapped back to SVN names through applyFilter, so it
		// takes names such as svn:eol-style; null is returned because no setting was created.
		if (pValue == null)
		{
			applyFilter(pPath, new NamePredicate()
			{
				@Override
				public boolean matches(String pPath)
				{
					return pName.equals(pPath);
				}
			}, false);

			return null;
		}

		String text = pValue.getString();
		byte[] content = null;

		// getString is null for values held as bytes; such bytes are still treated as text when
		// containsBinary finds only printable ASCII, and are then decoded as UTF-8.
		if (text == null && !containsBinary(pValue.getBytes()))
		{
			try
			{
				text = new String(pValue.getBytes(), "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				text = null;
			}
		}

		String encoded = null;

		if (text != null)
		{
			try
			{
				encoded = StringCodec.urlEncode(text);
			}
			catch (IgnoreException e)
			{
				Log.getInstance().error(e.getMessage(), e);
				return null;
			}

			// If the URL-encoded text starts with the base64 marker, a backslash is put in front
			// so writeAttribute will not base64-decode it; writeAttribute strips that backslash
			// before URL-decoding.
			if (encoded.startsWith(base64Prefix))
			{
				encoded = '\\' + encoded;
			}

			try
			{
				// These UTF-8 bytes of the text are only used if the value ends up in a blob
				// below.
				content = text.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				throw GitKitException2.wrap(e);
			}
		}
		else
		{
			// Binary values keep their raw bytes in content and are stored inline as the marker
			// followed by their base64 form.
			content = pValue.getBytes();
			encoded = base64Prefix + StringCodec.base64Encode(content);
		}

		String key = toAttributeName(pName);
		// The limit comes from the repository's autocrlf mode and is checked against the encoded
		// length, so base64 or URL-encoding growth counts toward it.
		if (encoded.length() < repository.getAutocrlfMode().getMaxAttributeValueLength())
		{
			attrSetting = new AttrSetting(key, AttrValue.of(encoded));
			PropertyUpdater visitor = PropertyUpdater.create(pPath, attrSetting, isRecursive());
			rules.visit(visitor);

			return attrSetting;
		}

		// Long values: the attribute records only SET and the bytes go into a blob named by the
		// key beside the path, e.g. path a/b and key svnc_x give blob a/b/svnc_x, where
		// writeAttribute later looks.
		attrSetting = new AttrSetting(key, AttrValue.SET);
		PropertyUpdater visitor = PropertyUpdater.create(pPath, attrSetting, isRecursive());
		rules.visit(visitor);

		pPath = joinPath(pPath, key);
		// resolveTree creates any missing directories, and getOrCreateFile reuses an existing
		// entry, so a second long write to the same key replaces that entry's blob id.
		Log.notNull(resolveTree(rootTree, PathUtils.getParent(pPath)).getOrCreateFile(PathUtils.getBaseName(pPath)))
				.setObjectId(repository.writeBlob(content));

		return attrSetting;
	}

	protected final void applyRule(String pPath, PathPredicate pRule, boolean pDoPropagateDelete)
	{
		matchRules(pPath, pRule, pDoPropagateDelete);
	}

	/**
	 * Adapts a predicate on SVN property names to attribute keys: keys without the svn_ or svnc_
	 * prefix never match, and a key whose conversion throws is logged and counted as no match.
	 */
	protected final void applyFilter(String pPath, final NamePredicate pNamePred, boolean pDoPropagateDelete)
	{
		matchRules(pPath, new PathPredicate()
		{
			@Override
			public boolean matches(String pPath)
			{
				if (!isSvnAttributeName(pPath))
				{
					return false;
				}

				try
				{
					String svnPropertyName = toSvnPropertyName(pPath);
					return pNamePred.matches(svnPropertyName);
				}
				catch (PatternException e)
				{
					Log.getInstance().error(e.getMessage(), e);
					return false;
				}
				catch (IgnoreException e)
				{
					Log.getInstance().error(e.getMessage(), e);
					return false;
				}
			}
		}, pDoPropagateDelete);
	}

	/**
	 * Adds an attribute visitor with an associated context path
	 *
	 * @param pCtxPath    the context path to match
	 * @param pHandler the custom attribute handler
	 */
	protected final void addVisitor(String pCtxPath, Handler pHandler)
	{
		// The handler receives the settings that apply to pCtxPath while the rule set is visited.
		AttrFilter visitor = AttrFilter.create(pCtxPath, pHandler);
		rules.visit(visitor);
	}

	/**
	 * Reads all matching svn attributes for the specified path. The attributes end up being added
	 * to the specified PropertySink.
	 *
	 * @param pCtxPath  The associated context path for the specified property sink.
	 * @param pSink The property sink.
	 */
	protected final void readAttributes(String pCtxPath, PropertySink pSink)
	{
		final String filePath = pCtxPath;
		// Only keys with the svn_ or svnc_ prefix are turned into properties; other git attributes
		// are passed over.
		Handler attributeHandler = new Handler()
		{
			@Override
			public boolean isFinished()
			{
				return isRecursive();
			}

			@Override
			public void accept(AttrSetting pAttribute)
			{
				if (!isSvnAttributeName(pAttribute.getKey()))
				{
					return;
				}

				writeAttribute(pAttribute, filePath, pSink);
			}
		};

		AttrFilter visitor = AttrFilter.create(filePath, attributeHandler);
		rules.visit(visitor);
	}

	/**
	 * Overriden .gitattributes file detection
	 *
	 * @param pPath The path of the attribute
	 * @param pAttr The new attribute
	 */
	protected final void checkOverwrite(@NotNull String pPath, @NotNull final AttrSetting pAttr)
	{
		// Without a loaded attributes file there is nothing to compare against.
		if (attributeFile == null)
		{
			return;
		}

		// A throwaway set holding only the attributes file is visited, so the check sees that
		// file's settings and not the rules built by this handler.
		AttributeFileSet collector = new AttributeFileSet();
		collector.addFile(attributeFile);

		// The one-element array lets the anonymous handler hand back a result; if several settings
		// match the key, the last one visited wins, and a setting without a value leaves null.
		final String[] existingVal = new String[1];
		AttrFilter visitor = AttrFilter.create(pPath, new Handler()
		{
			@Override
			public boolean isFinished()
			{
				return isRecursive();
			}

			@Override
			public void accept(AttrSetting attr)
			{
				if (attr.getKey().equals(pAttr.getKey()))
				{
					AttrValue value = attr.getValue();
					existingVal[0] = value != null ? value.getRaw() : null;
				}
			}
		});

		collector.visit(visitor);

		// A key the attributes file does not set cannot conflict.
		if (existingVal[0] == null)
		{
			return;
		}

		AttrValue newValue = pAttr.getValue();
		if (!org.eclipse.jgit.util.a.a(newValue, existingVal[0]))
		{
			// Counts the conflict in the shared static counter and logs a warning naming the
			// attributes file and the path.
			overwriteCount++;

			String attrPath = repository.getLayout().getAttributesFile().toString();
			Log.getInstance().warn(attrPath + " overwrites '" + pAttr.getKey() + "' attribute setting for " + pPath);
		}
	}

	/* Private helper methods */

	private DirectoryEntry findTree(DirectoryEntry pRootTree, String pPath)
	{
		// Walks down from the root one path component at a time and returns null as soon as a
		// component is missing, never creating anything; an existing non-directory entry on the
		// way fails the assertion.
		if ("".equals(pPath))
		{
			return pRootTree;
		}

		DirectoryEntry parent = findTree(pRootTree, PathUtils.getParent(pPath));
		if (parent == null)
		{
			return parent;
		}

		TreeNode entry = parent.findEntry(PathUtils.getBaseName(pPath));
		if (entry == null)
		{
			return null;
		}

		Log.assertTrue(entry.getKind() == NodeKind.TREE);
		return (DirectoryEntry) entry;
	}

	/**
	 * The IgnoreFilter visit removes matching settings from the rules and reports them by path;
	 * the loop then deletes the blob entry each match may have left at path/match.
	 */
	private void matchRules(String prefix, final PathPredicate pRule, boolean pDoPropagateDelete)
	{
		IgnoreFilter visitor = new IgnoreFilter(prefix, pDoPropagateDelete)
		{
			@Override
			public boolean matches(String path, boolean isDir)
			{
				// Non-recursive handlers never match rules on directories.
				if (isDir && !isRecursive())
				{
					return false;
				}

				return pRule.matches(path);
			}
		};

		rules.visit(visitor);

		Map<String, List<String>> matchesByPath = visitor
				.getMatchesByPath();

		for (String path : matchesByPath.keySet())
		{
			List<String> matches = matchesByPath.get(path);
			for (String match : matches)
			{
				String joinPath = joinPath(path, match);

				// Remove the entry and any parent directories that became empty
				while (joinPath != null && joinPath.length() > 0)
				{
					DirectoryEntry parent = findTree(rootTree, PathUtils.getParent(joinPath));
					if (parent == null)
					{
						break;
					}

					// The loop climbs one level only when the directory became empty: removing
					// a/b/svnc_x from a b that held nothing else also removes b from a, and so on
					// until a directory is non-empty or missing.
					parent.removeEntryNamed(PathUtils.getBaseName(joinPath));
					if (parent.size() > 0)
					{
						break;
					}

					joinPath = PathUtils.getParent(joinPath);
				}
			}
		}
	}

	/**
	 * Reverses setPropertyValue: inline values are either base64 after the marker or URL-encoded
	 * text, and SET means the bytes live in a blob at path/key; sinks that refuse the property
	 * name receive nothing.
	 */
	private void writeAttribute(AttrSetting pSetting, String pPath, PropertySink pSink)
	{
		String settingKey = pSetting.getKey();

		String propertyName = toSvnPropertyName(settingKey);
		if (!pSink.accepts(propertyName))
		{
			return;
		}

		AttrValue attributeValue = pSetting.getValue();
		// Compared by identity with the SET constant, so only that instance marks a blob-backed
		// value.
		if (attributeValue != AttrValue.SET)
		{
			String encodedValue = attributeValue.getRaw();
			if (!encodedValue.startsWith(base64Prefix))
			{
				// A leading backslash before the marker was added by setPropertyValue to protect
				// text, and is dropped before decoding.
				if (encodedValue.startsWith('\\' + base64Prefix))
				{
					encodedValue = encodedValue.substring(1);
				}

				String value;
				try
				{
					value = StringCodec.urlDecode(encodedValue);
				}
				catch (IgnoreException e)
				{
					Log.getInstance().error(e.getMessage(), e);
					return;
				}

				pSink.store(propertyName, SVNPropertyValue.create(value));
			}
			else
			{
				try
				{
					// Base64 values are stored as binary property values; a decoding failure is
					// logged and the property is left out.
					encodedValue = encodedValue.substring(base64Prefix.length());
					pSink.store(propertyName, SVNPropertyValue.create(propertyName,
							StringCodec.base64Decode(encodedValue)));
				}
				catch (IgnoreException e)
				{
					Log.getInstance().error(e.getMessage(), e);
				}
			}
		}
		else
		{
			// The value is stored in a separate blob

			String blobPath = joinPath(pPath, settingKey);
			// Missing directories, a missing entry or an entry that is not a file all end in a
			// warning and no property.
			DirectoryEntry blobParent = findTree(rootTree, PathUtils.getParent(blobPath));
			TreeNode blobFile = blobParent != null ? blobParent.findEntry(PathUtils.getBaseName(blobPath)) : null;
			if (blobFile == null || blobFile.getKind() != NodeKind.FILE)
			{
				Log.getInstance().warn("Attribute file " + blobPath + " not found, " +
						"though it should be present according to .gitattributes.");
				return;
			}

			CommitId blobId = blobFile.getObjectId();
			if (blobId == null)
			{
				Log.getInstance().warn("Attribute file blob for " + blobPath + " not found.");
			}
			else
			{
				byte[] value = repository.readBlob(blobId);
				pSink.store(propertyName, SVNPropertyValue.create(propertyName, value));
			}
		}
	}

	/**
	 * Like findTree but creates missing directories along the path instead of giving up, so it is
	 * used where a blob must be written.
	 */
	private static DirectoryEntry resolveTree(DirectoryEntry pRootTree, String pPath)
	{
		if ("".equals(pPath))
		{
			return pRootTree;
		}

		DirectoryEntry parent = resolveTree(pRootTree, PathUtils.getParent(pPath));
		DirectoryEntry subtree = parent.getOrCreateDirectory(PathUtils.getBaseName(pPath));
		return Log.notNull(subtree);
	}

	/**
	 * Plain slash join with no normalization, e.g. a/b and svnc_x give a/b/svnc_x.
	 */
	private static String joinPath(String pPrefix, String pName)
	{
		return pPrefix + "/" + pName;
	}

	/**
	 * svn:keywords and svn:needs-lock become svn_keywords and svn_needs-lock without escaping;
	 * other svn: names become svn_ plus the escaped remainder, and any other name becomes svnc_
	 * plus the escaped whole name, e.g. my:prop gives svnc_ followed by the escaped my:prop.
	 */
	@SuppressWarnings("DuplicateStringLiteralInspection")
	private static String toAttributeName(@NotNull String pSvnPropertyName)
	{
		// These two properties only get their colon replaced

		if (pSvnPropertyName.equals("svn:keywords"))
		{
			return "svn:keywords".replace(":", "_");
		}

		if (pSvnPropertyName.equals("svn:needs-lock"))
		{
			return "svn:needs-lock".replace(":", "_");
		}

		if (pSvnPropertyName.startsWith("svn:"))
		{
			return svnPrefix + StringCodec.escape(pSvnPropertyName.substring("svn:".length()));
		}
		else
		{
			return svncPrefix + StringCodec.escape(pSvnPropertyName);
		}
	}

	static boolean isSvnAttributeName(String pPath)
	{
		return pPath.startsWith(svnPrefix) || pPath.startsWith(svncPrefix);
	}

	/**
	 * Inverse of toAttributeName: the two special names are checked before the generic svn_
	 * branch, and a key with neither prefix gives null, which callers avoid by testing
	 * isSvnAttributeName first.
	 */
	@Nullable
	@SuppressWarnings("DuplicateStringLiteralInspection")
	static String toSvnPropertyName(@NotNull String pAttributeName)
	{
		if (pAttributeName.equals("svn:keywords".replace(":", "_")))
		{
			return "svn:keywords";
		}

		if (pAttributeName.equals("svn:needs-lock".replace(":", "_")))
		{
			return "svn:needs-lock";
		}

		if (pAttributeName.startsWith(svnPrefix))
		{
			return "svn:" + StringCodec.unescape(pAttributeName.substring(svnPrefix.length()));
		}
		else if (pAttributeName.startsWith(svncPrefix))
		{
			return StringCodec.unescape(pAttributeName.substring(svncPrefix.length()));
		}
		else
		{
			return null;
		}

	}

	/**
	 * Java bytes are signed, so every byte from 0x80 up is negative and caught by the first test;
	 * control characters, including tab and newline, count as binary too, so multi-line or
	 * non-ASCII values take the base64 path.
	 */
	private static boolean containsBinary(byte[] pBytes)
	{
		for (byte c : pBytes)
		{
			if (c < ' ' || c > 127)
			{
				return true;
			}
		}

		return false;
	}
}
