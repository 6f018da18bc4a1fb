/*
 * Holds an ordered list of svn submodule descriptions and converts it to and from git-config text
 * made of [submodule "<key>"] sections. Loading runs loadFromBytes or loadFromFile, then
 * decodeBytes, loadFromText and parseConfig, which discards the current list, validates each
 * section and builds one CommitInfo per section. Saving runs writeConfig, then configToText, which
 * sorts sections and keys so that equal content gives equal text, then optional newline
 * replacement and encodeText. Encoding and decoding apply the TextSource only to the text between
 * tab, CR and LF, which are copied as single bytes.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.internal.encoding.TextSource;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.NamePrefix;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;

public class SubmoduleIterable implements Iterable<CommitInfo>
{
    private static final String SUBMODULE_SECTION = "submodule";

    /**
     * The ten keys a section may hold; parseConfig reads each of them and writeConfig writes each
     * one that has a value.
     */
    static final String[] ATTRIBUTE_NAMES = new String[] {
        "path",
        "owner",
        "url",
        "revision",
        "branch",
        "fetch",
        "branches",
        "tags",
        "remote",
        "type"
    };

    /**
     * Kept in load or insertion order. addSubmodule does not check for duplicates, but writeConfig
     * merges entries with the same path into one section.
     */
    private final List<CommitInfo> submodules = new ArrayList<CommitInfo>();

    @Override
    public Iterator<CommitInfo> iterator()
    {
        return submodules.iterator();
    }

    @Override
    public String toString()
    {
        // Never throws. A format problem or any other GitKitException2 becomes placeholder text.
        final Config config = new Config();
        try {
            writeConfig(config);
        } catch (PatternException e) {
            return "<bad format>";
        } catch (GitKitException2 e) {
            return "<unable to represent>";
        }
        return configToText(config);
    }

    public boolean isEmpty()
    {
        return submodules.size() == 0;
    }

    /**
     * Matches on CommitInfo.getName, not on the path used as the section key. It returns the first
     * match or null, and a null argument fails on equals.
     */
    public CommitInfo findByName(String submoduleName)
    {
        for (CommitInfo submodule : submodules) {
            if (submoduleName.equals(submodule.getName()))
                return submodule;
        }
        return null;
    }

    /**
     * A separator such as "; " turns the multi-line config text into one line; the placeholder
     * texts from toString come through unchanged.
     */
    public String toTextWithSeparator(String separator) {
        return toString().replace("\n", separator);
    }

    @SneakyThrows
    public void loadFromText(String text)
    {
        final Config config = new Config();
        try {
            // Invalid config syntax is reported as a PatternException.
            config.fromText(text);
        } catch (ConfigInvalidException e) {
            throw new PatternException(e);
        }
        parseConfig(config);
    }

    /**
     * The context's EOL policy serves as the TextSource for decoding.
     */
    public void loadFromFile(File file, GitContext context)
    {
        final byte[] bytes = FileUtil.readBytes(file);
        final String text = decodeBytes(bytes, context.getEolPolicy());
        loadFromText(text);
    }

    /**
     * Uses the context's line separator for newlines and its EOL policy as the TextSource; the
     * file is overwritten with the full sorted config.
     */
    public void saveToFile(File file, GitContext context)
    {
        final byte[] bytes = toBytes(context.getLineSeparator(), context.getEolPolicy());
        FileUtil.writeBytes(file, bytes);
    }

    public void removeByOwner(String treePath)
    {
        for (Iterator<CommitInfo> it = submodules.iterator(); it.hasNext();) {
            CommitInfo existingSubmodule = it.next();
            if (existingSubmodule.getOwner().equals(treePath))
                it.remove();
        }
    }

    public void addSubmodule(CommitInfo submodule)
    {
        submodules.add(submodule);
    }

    /**
     * Sections are named by path, with an empty path written as "/". parseConfig strips one
     * leading slash from the section name, so path "" is stored as section "/" and read back as
     * key "", while "lib/x" round-trips unchanged.
     */
    public String keyOf(CommitInfo submodule)
    {
        final String key = emptyToSlash(submodule.getPath()); // Replace empty key with / (interpreted back as an empty string)
        return key;
    }

    public void loadFromBytes(byte[] bytes, TextSource codec)
    {
        String text = decodeBytes(bytes, codec);
        loadFromText(text);
    }

    /**
     * Copies bytes[offset, endOffset); both callers pass offset < endOffset, so the copy is never
     * empty.
     */
    private static byte[] copyRange(byte[] bytes, int offset, int endOffset)
    {
        final byte[] data = new byte[endOffset - offset];
        System.arraycopy(bytes, offset, data, 0, data.length);
        return data;
    }

    /**
     * Decodes each run of bytes between tab, CR and LF separately and copies those three bytes as
     * chars, so they never pass through the codec. For example, the bytes a, CR, LF, b give
     * decode("a") + "\r\n" + decode("b"). Adjacent separators cause no empty decode call, and
     * empty input yields "".
     */
    private String decodeBytes(byte[] bytes, TextSource codec)
    {
        StringBuilder result = new StringBuilder();
        int offset = 0;

        for (int i = 0; i < bytes.length; ++i) {
            byte ch = bytes[i];
            if (ch == '\t' || ch == '\r' || ch == '\n') {
                if (offset < i) {
                    byte[] data = copyRange(bytes, offset, i);
                    String str = codec.decode(data);
                    result.append(str);
                }
                offset = i + 1;
                result.append((char) ch);
            }
        }

        if (offset < bytes.length) {
            byte[] data = copyRange(bytes, offset, bytes.length);
            String str = codec.decode(data);
            result.append(str);
        }

        return result.toString();
    }

    public int size()
    {
        return submodules.size();
    }

    /**
     * Config text always uses LF; any other newLineType replaces each LF, so "\r\n" turns every
     * line ending into CR LF before encoding. A PatternException from writeConfig escapes through
     * SneakyThrows.
     */
    @SneakyThrows
    public byte[] toBytes(String newLineType, TextSource codec)
    {
        final Config config = new Config();
        writeConfig(config);
        String text = configToText(config);
        if (!"\n".equals(newLineType))
            text = text.replace("\n", newLineType);
        return encodeText(codec, text);
    }

    @SneakyThrows
    private byte[] encodeText(TextSource codec, String text)
    {
        // With delimiters returned as tokens, each tab, CR and LF is its own one-character token,
        // so CR LF is written as two bytes and only the text between delimiters reaches the codec.
        StringTokenizer tokenizer = new StringTokenizer(text, "\t\r\n", true);

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if ("\t".equals(token)) {
                result.write('\t');
            } else if ("\n".equals(token)) {
                result.write('\n');
            } else if ("\r".equals(token)) {
                result.write('\r');
            } else {
                byte[] data;
                try {
                    data = codec.encode(token);
                    result.write(data);
                } catch (IOException e) {
                    throw GitKitException2.wrap(e);
                }
            }
        }
        return result.toByteArray();
    }

    /**
     * Matches by path and replaces only the first entry with that path, keeping its position; when
     * no entry matches, nothing is added.
     */
    public void replaceSubmodule(CommitInfo newSubmodule)
    {
        String key = newSubmodule.getPath();

        for (int i = 0; i < submodules.size(); ++i) {
            CommitInfo existingSubmodule = submodules.get(i);
            if (existingSubmodule.getPath().equals(key)) {
                submodules.set(i, newSubmodule);
                return;
            }
        }
    }

    /**
     * Paired with stripLeadingSlash: "" becomes "/" on write and one leading "/" is removed on
     * read, so "" round-trips, and null passes through both.
     */
    private String emptyToSlash(String s)
    {
        if (s == null)
            return null;
        if (s.length() == 0)
            s = "/";
        return s;
    }

    private String stripLeadingSlash(String s)
    {
        if (s == null)
            return null;
        if (s.startsWith("/"))
            s = s.substring(1);
        return s;
    }

    private void closeQuietly(Closeable closeable)
    {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Clears the list before reading, so an exception partway through leaves only the sections
     * parsed before it. Entries are added in the order Config.getSubsections returns the names.
     */
    @SneakyThrows
    private void parseConfig(Config config)
    {
        submodules.clear();
        final Set<String> sections = config.getSubsections(SUBMODULE_SECTION);
        try {
            for (String submoduleName : sections) {
                final String owner = stripLeadingSlash(config.getString(SUBMODULE_SECTION, submoduleName, "owner"));
                final String path = stripLeadingSlash(config.getString(SUBMODULE_SECTION, submoduleName, "path"));
                String revisionStr = config.getString(SUBMODULE_SECTION, submoduleName, "revision");
                long revision;
                try {
                    // A missing revision, or "head" in any letter case, means -1, which
                    // writeConfig leaves out; any value getLong rejects becomes a
                    // PatternException.
                    revision = revisionStr == null || "head".equalsIgnoreCase(revisionStr)
                            ? -1L :
                            config.getLong(SUBMODULE_SECTION, submoduleName, "revision", -1L);
                } catch (Exception e) {
                    throw new PatternException(e);
                }
                final String url = config.getString(SUBMODULE_SECTION, submoduleName, "url");
                final String branchSpec = stripLeadingSlash(config.getString(SUBMODULE_SECTION, submoduleName, "branch"));
                final String fetchSpec = config.getString(SUBMODULE_SECTION, submoduleName, "fetch");
                final String branchesSpec = config.getString(SUBMODULE_SECTION, submoduleName, "branches");
                final String tagsSpec = config.getString(SUBMODULE_SECTION, submoduleName, "tags");
                final String remoteName = config.getString(SUBMODULE_SECTION, submoduleName, "remote");
                // Only the exact value "file" marks a file entry; a missing or any other value
                // means a directory.
                final boolean fileType = "file".equals(config.getString(SUBMODULE_SECTION, submoduleName, "type"));

                // Runs before the url and the layout are parsed, so a missing path or url, or a
                // branch without a fetch layout, is reported with the section name.
                validateSubmodule(submoduleName, path, url, branchSpec, fetchSpec);

                final SvnUrl svnUrl = new SvnUrl(url);
                final String key = submoduleName;
                CommitInfoBuilder builder = CommitInfoBuilder.create();
                builder.setOwner(owner);
                builder.setPath(path);
                builder.setRevision(revision);
                builder.setUrl(svnUrl);
                builder.setKey(stripLeadingSlash(key));
                builder.setFileType(fileType);
                builder = applyLayout(fetchSpec, branchesSpec, tagsSpec, branchSpec, builder, key);
                builder = applyRemoteName(remoteName, builder);
                final CommitInfo submodule = builder.build();
                submodules.add(submodule);
            }
        } catch (IllegalArgumentException e) {
            throw new PatternException(e);
        }
    }

    private CommitInfoBuilder applyRemoteName(String remoteName, CommitInfoBuilder builder)
    {
        final NamePrefix name;
        // Without a remote key, the default NamePrefix.SVN is used.
        if (remoteName == null)
            name = NamePrefix.SVN;
        else
            name = new NamePrefix(remoteName);
        builder.setRemote(name);
        return builder;
    }

    private CommitInfoBuilder applyLayout(String fetchSpec, String branchesSpec, String tagsSpec,
                                          String branchSpec, CommitInfoBuilder builder, String submoduleName) throws PatternException
    {
        final BranchSpec branchSpecs = parseLayout(fetchSpec, branchesSpec, tagsSpec);
        Branch branch = resolveBranch(branchSpec, branchSpecs, submoduleName);
        builder.setBranchSpec(branchSpecs);
        builder.setBranch(branch);
        return builder;
    }

    /**
     * A missing branch key is looked up as "", so BranchSpec decides what an empty name resolves
     * to; a name the layout does not know fails with a PatternException naming the submodule.
     */
    private Branch resolveBranch(String branchSpec, BranchSpec branchSpecs, String submoduleName) throws PatternException
    {
        if (branchSpec == null)
            branchSpec = "";
        Branch branch = branchSpecs.branchNamed(branchSpec);
        if (branch == null)
            throw new PatternException("Specified branch \"" + branchSpec + "\" in svn submodule \"" + submoduleName + "\" of contradicts the layout");
        return branch;
    }

    /**
     * Without a fetch key the layout is BranchSpec.EMPTY and any branches and tags keys are
     * ignored; with one, all three strings go to Branch.parse even when branches or tags are
     * missing.
     */
    private BranchSpec parseLayout(String fetchSpec, String branchesSpec, String tagsSpec)
    {
        final BranchSpec result;
        if (fetchSpec == null) {
            result = BranchSpec.EMPTY;
        } else {
            final Branch fetch = Branch.parse(fetchSpec);
            final Branch branches = Branch.parse(branchesSpec);
            final Branch tags = Branch.parse(tagsSpec);
            result = new BranchSpec(fetch, branches, tags);
        }
        return result;
    }

    private void validateSubmodule(String submoduleName, String path, String url, String branchSpec, String fetchRange) throws PatternException
    {
        if (path == null)
            throw new PatternException("Cannot parse svn submodule \"" + submoduleName + "\": path specification is required");
        if (url == null)
            throw new PatternException("Cannot parse svn submodule \"" + submoduleName + "\": url specification is required");
        if (branchSpec != null && fetchRange == null)
            throw new PatternException("Cannot parse svn submodule \"" + submoduleName + "\": layout (fetch,branches,tags) specification is required if the branch is specified");
    }

    /**
     * Writes one section per entry under keyOf, so entries that share a path overwrite each
     * other's values in the same section. An empty path, owner or branch path is written as "/",
     * revision -1 is left out, fetch, branches and tags are written only when non-null, and type
     * is always file or dir.
     */
    private void writeConfig(Config config) throws PatternException
    {
        for (CommitInfo submodule : submodules) {
            final String name = keyOf(submodule);
            final SvnUrl url = submodule.getUrl();

            config.setString(SUBMODULE_SECTION, name, "path", emptyToSlash(submodule.getPath()));
            config.setString(SUBMODULE_SECTION, name, "owner", emptyToSlash(submodule.getOwner()));
            config.setString(SUBMODULE_SECTION, name, "url", url.toString());
            final long revision = submodule.getRevision();
            if (revision != -1L)
                config.setLong(SUBMODULE_SECTION, name, "revision", revision);
            config.setString(SUBMODULE_SECTION, name, "branch", emptyToSlash(submodule.getBranch().getSvnPath()));
            final BranchSpec branchSpec = submodule.getBranchSpec();
            final Branch fetch = branchSpec.getFetch();
            final Branch branches = branchSpec.getBranches();
            final Branch tags = branchSpec.getTags();
            if (fetch != null)
                config.setString(SUBMODULE_SECTION, name, "fetch", fetch.toString());
            if (branches != null)
                config.setString(SUBMODULE_SECTION, name, "branches", branches.toString());
            if (tags != null)
                config.setString(SUBMODULE_SECTION, name, "tags", tags.toString());
            config.setString(SUBMODULE_SECTION, name, "remote", submodule.getRemote().toString());
            config.setString(SUBMODULE_SECTION, name, "type", submodule.isFileType() ? "file" : "dir");
        }
    }

    /**
     * Copies the values into a fresh Config so that sections come out in alphabetical order and
     * keys in SubmoduleKeyComparator order, which makes the output independent of insertion order.
     * Only the submodule section is copied, and getString keeps a single value per key.
     */
    private String configToText(Config config)
    {
        final String result;
        // Sort all attributes of all submodules. It makes the file more stable.
        Config configCopy = new Config();

        final Set<String> sections = config.getSubsections(SUBMODULE_SECTION);
        final List<String> sortedSections = new ArrayList<String>(sections);
        Collections.sort(sortedSections);
        for (String section : sortedSections) {
            final Set<String> names = config.getNames(SUBMODULE_SECTION, section);
            final List<String> sortedNames = new ArrayList<String>(names);
            Collections.sort(sortedNames, new SubmoduleKeyComparator());
            for (String name : sortedNames) {
                final String value = config.getString(SUBMODULE_SECTION, section, name);
                configCopy.setString(SUBMODULE_SECTION, section, name, value);
            }
        }
        result = configCopy.toText();
        return result;
    }

    // The names other callers use: add (addSubmodule), write (saveToFile), load (loadFromBytes)

    public void add(CommitInfo submodule)
    {
        addSubmodule(submodule);
    }

    public void write(File file, GitContext context)
    {
        saveToFile(file, context);
    }

    public void load(byte[] bytes, TextSource codec)
    {
        loadFromBytes(bytes, codec);
    }
}
