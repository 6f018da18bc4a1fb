// Stands in for the org.tmatesoft.svn library: one file a patch is applied to. The hunks (parsed by JGit) are matched
// against the target's text, with up to two lines of fuzz; those that do not match go to a reject file.
package org.tmatesoft.svn.core.internal.wc2.patch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.patch.HunkHeader;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.wc.SVNFileType;
import org.tmatesoft.svn.core.internal.wc.patch.SVNPatchTargetInfo;
import org.tmatesoft.svn.core.internal.wc2.ng.SvnDiffCallback;
import org.tmatesoft.svn.core.wc2.ISvnPatchHandler;

public class SvnPatchTarget {

    private static final int MAX_FUZZ = 2;
    private static final String LINK_PREFIX = "link ";

    private final SvnPatch patch;
    private final File absPath;
    private final File relPath;
    private SVNNodeKind dbKind = SVNNodeKind.NONE;
    private SVNNodeKind kindOnDisk = SVNNodeKind.NONE;
    private boolean symlink;
    private boolean added;
    private boolean deleted;
    private boolean skipped;
    private boolean filtered;
    private boolean textChanged;
    private boolean hadRejects;
    private File moveTargetAbsPath;
    private File patchedFile;
    private File rejectFile;
    private final Map<String, SVNPropertyValue> propertyChanges = new LinkedHashMap<>();

    private SvnPatchTarget(SvnPatch patch, File absPath, File relPath) {
        this.patch = patch;
        this.absPath = absPath;
        this.relPath = relPath;
    }

    /**
     * Applies the patch to its target below the working copy: the target's text is read from disk
     * (where the context puts it), the hunks are matched, and the result is kept in a temporary
     * file for installPatchedTarget. stripCount leading folders are taken off the patch's path.
     */
    public static SvnPatchTarget applyPatch(SvnPatch patch, File wcDir, int stripCount, List<SVNPatchTargetInfo> targetInfos,
                                            ISvnPatchContext context, boolean ignoreWhitespace, boolean removeTempFiles,
                                            ISvnPatchHandler handler) throws SVNException {
        boolean deletion = patch.getOperation() == SvnDiffCallback.OperationKind.Deleted;
        String path = strip(((deletion ? patch.getOldFileName() : patch.getNewFileName()).getPath()).replace('\\', '/'), stripCount);
        SvnPatchTarget target = new SvnPatchTarget(patch, new File(wcDir, path), new File(path));
        if (patch.getOperation() == SvnDiffCallback.OperationKind.Moved) {
            String oldPath = strip(patch.getOldFileName().getPath().replace('\\', '/'), stripCount);
            target = new SvnPatchTarget(patch, new File(wcDir, oldPath), new File(oldPath));
            target.moveTargetAbsPath = new File(wcDir, path);
        }
        context.resolvePatchTargetStatus(target, target.absPath, true, targetInfos);
        for (SVNPatchTargetInfo info : targetInfos) {
            if (info.isDeleted() && info.getLocalAbsPath() != null && info.getLocalAbsPath().equals(target.absPath)) {
                target.dbKind = SVNNodeKind.NONE;
                target.kindOnDisk = SVNNodeKind.NONE;
            }
        }
        if (target.dbKind == SVNNodeKind.DIR || target.kindOnDisk == SVNNodeKind.DIR
                || (target.dbKind == SVNNodeKind.NONE && patch.getOperation() != SvnDiffCallback.OperationKind.Added)) {
            target.skipped = true;
            return target;
        }
        target.apply(context, ignoreWhitespace);
        target.filtered = handler != null && handler.singlePatch(target.relPath, target.patchedFile, target.rejectFile);
        if (removeTempFiles && target.rejectFile != null && !target.hadRejects) {
            target.rejectFile.delete();
        }
        return target;
    }

    private static String strip(String path, int count) {
        String result = path;
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        for (int i = 0; i < count && result.contains("/"); i++) {
            result = result.substring(result.indexOf('/') + 1);
        }
        return result;
    }

    /** A line of text with its line ending ("" for a last line without one). */
    private static final class Line {
        final String text;
        final String eol;

        Line(String text, String eol) {
            this.text = text;
            this.eol = eol;
        }
    }

    private void apply(ISvnPatchContext context, boolean ignoreWhitespace) throws SVNException {
        boolean exists = dbKind == SVNNodeKind.FILE && absPath.isFile();
        String text;
        try {
            text = exists ? new String(Files.readAllBytes(absPath.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), e);
        }
        if (symlink && text.startsWith(LINK_PREFIX)) {
            text = text.substring(LINK_PREFIX.length());
        }
        List<Line> lines = split(text);
        String defaultEol = lines.isEmpty() || lines.get(0).eol.isEmpty() ? "\n" : lines.get(0).eol;
        List<Line> result = new ArrayList<>();
        StringBuilder rejects = new StringBuilder();
        int position = 0;
        int offset = 0;
        boolean endTouched = false;
        boolean endWithoutNewline = false;
        for (HunkHeader hunk : patch.getHunks()) {
            List<String> oldLines = new ArrayList<>();
            List<String> newLines = new ArrayList<>();
            boolean[] noNewline = new boolean[2];
            int[] contextLines = new int[2];
            String hunkText = hunkText(hunk);
            parseHunk(hunkText, oldLines, newLines, noNewline, contextLines);
            int expected = Math.max(0, (oldLines.isEmpty() ? hunk.getOldImage().getStartLine() : hunk.getOldImage().getStartLine() - 1) + offset);
            int[] match = find(lines, position, expected, oldLines, contextLines, ignoreWhitespace);
            if (match == null) {
                hadRejects = true;
                rejects.append(hunkText);
                continue;
            }
            int start = match[0];
            int leading = match[1];
            int trailing = match[2];
            for (int i = position; i < start; i++) {
                result.add(lines.get(i));
            }
            List<String> replacement = newLines.subList(leading, newLines.size() - trailing);
            int matched = oldLines.size() - leading - trailing;
            String eol = start < lines.size() && !lines.get(start).eol.isEmpty() ? lines.get(start).eol : defaultEol;
            for (String line : replacement) {
                result.add(new Line(line, eol));
            }
            if (start + matched >= lines.size() && trailing == 0) {
                // the hunk reaches the end of the text: its new side says whether the last line ends
                endTouched = true;
                endWithoutNewline = noNewline[1];
            }
            position = start + matched;
            offset = start - (expected - offset) - leading;
            textChanged = true;
        }
        for (int i = position; i < lines.size(); i++) {
            result.add(lines.get(i));
        }
        if (endTouched && !result.isEmpty()) {
            Line last = result.get(result.size() - 1);
            result.set(result.size() - 1, new Line(last.text, endWithoutNewline ? "" : last.eol.isEmpty() ? defaultEol : last.eol));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Line line : result) {
            out.writeBytes((line.text + line.eol).getBytes(StandardCharsets.UTF_8));
        }
        SvnDiffCallback.OperationKind operation = patch.getOperation();
        added = dbKind == SVNNodeKind.NONE && operation != SvnDiffCallback.OperationKind.Deleted;
        deleted = operation == SvnDiffCallback.OperationKind.Deleted && out.size() == 0 && !hadRejects;
        textChanged = textChanged || added;
        FileMode oldMode = patch.getOldMode();
        FileMode newMode = patch.getNewMode();
        if (newMode != null && newMode != oldMode && newMode != FileMode.MISSING) {
            boolean executable = newMode == FileMode.EXECUTABLE_FILE;
            boolean wasExecutable = oldMode == FileMode.EXECUTABLE_FILE || (!added && context.isExecutable(absPath));
            if (executable != wasExecutable) {
                propertyChanges.put("svn:executable", executable ? SVNPropertyValue.create("*") : null);
            }
            if (newMode == FileMode.SYMLINK && oldMode != FileMode.SYMLINK) {
                propertyChanges.put("svn:special", SVNPropertyValue.create("*"));
            }
        }
        patchedFile = context.createTempFile(absPath);
        rejectFile = context.createTempFile(absPath);
        try {
            Files.write(patchedFile.toPath(), out.toByteArray());
            Files.write(rejectFile.toPath(), rejects.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), e);
        }
    }

    private static String hunkText(HunkHeader hunk) {
        int end = Math.min(hunk.getEndOffset(), hunk.getBuffer().length);
        return new String(hunk.getBuffer(), hunk.getStartOffset(), end - hunk.getStartOffset(), StandardCharsets.UTF_8);
    }

    /**
     * The old side (context and removed lines) and new side (context and added lines) of a hunk,
     * and its context lines before the first and after the last change (context[0], context[1]).
     */
    private static void parseHunk(String text, List<String> oldLines, List<String> newLines, boolean[] noNewline, int[] context) {
        String[] rows = text.split("\n", -1);
        char last = ' ';
        boolean changed = false;
        for (int i = 1; i < rows.length; i++) {
            String row = rows[i].endsWith("\r") ? rows[i].substring(0, rows[i].length() - 1) : rows[i];
            if (row.isEmpty() && i == rows.length - 1) {
                break;
            }
            char kind = row.isEmpty() ? ' ' : row.charAt(0);
            String line = row.isEmpty() ? "" : row.substring(1);
            if (kind == ' ') {
                oldLines.add(line);
                newLines.add(line);
                context[changed ? 1 : 0]++;
            } else if (kind == '-') {
                oldLines.add(line);
                changed = true;
                context[1] = 0;
            } else if (kind == '+') {
                newLines.add(line);
                changed = true;
                context[1] = 0;
            } else if (kind == '\\') {
                if (last == '-' || last == ' ') {
                    noNewline[0] = true;
                }
                if (last == '+' || last == ' ') {
                    noNewline[1] = true;
                }
                continue;
            } else {
                break;
            }
            last = kind;
        }
    }

    /**
     * Where the old side of a hunk stands in the text, at or after from, nearest to expected:
     * {start, leading context lines dropped, trailing context lines dropped}; null when nowhere.
     * Fuzz drops context lines of a side only while that side keeps at least one, so a hunk never
     * matches by its changes alone.
     */
    private static int[] find(List<Line> lines, int from, int expected, List<String> oldLines, int[] context, boolean ignoreWhitespace) {
        for (int fuzz = 0; fuzz <= MAX_FUZZ; fuzz++) {
            int leading = context[0] > fuzz ? fuzz : 0;
            int trailing = context[1] > fuzz ? fuzz : 0;
            if (fuzz > 0 && leading + trailing == 0) {
                break;
            }
            List<String> wanted = oldLines.subList(leading, oldLines.size() - trailing);
            int base = expected + leading;
            for (int distance = 0; distance <= lines.size(); distance++) {
                for (int candidate : new int[]{base - distance, base + distance}) {
                    if (candidate >= from && candidate + wanted.size() <= lines.size() && matches(lines, candidate, wanted, ignoreWhitespace)) {
                        return new int[]{candidate, leading, trailing};
                    }
                    if (distance == 0) {
                        break;
                    }
                }
            }
        }
        return null;
    }

    private static boolean matches(List<Line> lines, int start, List<String> wanted, boolean ignoreWhitespace) {
        for (int i = 0; i < wanted.size(); i++) {
            String have = lines.get(start + i).text;
            String want = wanted.get(i);
            if (ignoreWhitespace ? !have.replaceAll("\\s+", "").equals(want.replaceAll("\\s+", "")) : !have.equals(want)) {
                return false;
            }
        }
        return true;
    }

    private static List<Line> split(String text) {
        List<Line> lines = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            int newline = text.indexOf('\n', start);
            if (newline < 0) {
                lines.add(new Line(text.substring(start), ""));
                break;
            }
            boolean crlf = newline > start && text.charAt(newline - 1) == '\r';
            lines.add(new Line(text.substring(start, crlf ? newline - 1 : newline), crlf ? "\r\n" : "\n"));
            start = newline + 1;
        }
        return lines;
    }

    /** Puts the patched text in place (or deletes the target, or moves it), through the context. */
    public void installPatchedTarget(File wcDir, boolean dryRun, ISvnPatchContext context, List<SVNPatchTargetInfo> targetInfos) throws SVNException {
        if (dryRun || skipped) {
            return;
        }
        if (deleted) {
            context.delete(absPath);
            return;
        }
        File destination = moveTargetAbsPath != null ? moveTargetAbsPath : absPath;
        if (context.getKindOnDisk(destination.getParentFile()) == SVNFileType.NONE && !destination.getParentFile().mkdirs()) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, "Can't create directory ''{0}''", destination.getParentFile()));
        }
        if (symlink) {
            try {
                context.writeSymlinkContent(destination, new String(Files.readAllBytes(patchedFile.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), e);
            }
            patchedFile.delete();
        } else {
            context.move(patchedFile, destination);
        }
        if (added || moveTargetAbsPath != null) {
            context.add(destination);
        }
        if (moveTargetAbsPath != null) {
            context.delete(absPath);
        }
    }

    /** Sets the properties the patch changes (svn:executable from a git file mode), through the context. */
    public void installPatchedPropTarget(boolean dryRun, ISvnPatchContext context) throws SVNException {
        if (dryRun || skipped) {
            return;
        }
        File destination = moveTargetAbsPath != null ? moveTargetAbsPath : absPath;
        for (Map.Entry<String, SVNPropertyValue> change : propertyChanges.entrySet()) {
            context.setProperty(destination, change.getKey(), change.getValue());
            if ("svn:executable".equals(change.getKey())) {
                context.setExecutable(destination, change.getValue() != null);
            }
        }
    }

    /** Writes the hunks that did not apply next to the target, as "<target>.svnpatch.rej". */
    public void writeOutRejectedHunks(boolean dryRun) throws SVNException {
        if (dryRun || !hadRejects || rejectFile == null) {
            return;
        }
        try {
            Files.copy(rejectFile.toPath(), new File(absPath.getPath() + ".svnpatch.rej").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), e);
        }
    }

    public File getAbsPath() {
        return absPath;
    }

    public File getMoveTargetAbsPath() {
        return moveTargetAbsPath;
    }

    public void setDbKind(SVNNodeKind dbKind) {
        this.dbKind = dbKind;
    }

    public void setKindOnDisk(SVNNodeKind kindOnDisk) {
        this.kindOnDisk = kindOnDisk;
    }

    public void setSymlink(boolean symlink) {
        this.symlink = symlink;
    }

    public boolean isAdded() {
        return added;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public boolean isFiltered() {
        return filtered;
    }

    public boolean hasTextChanges() {
        return textChanged;
    }

    public boolean hasPropChanges() {
        return !propertyChanges.isEmpty();
    }

    public boolean hadRejects() {
        return hadRejects;
    }

    public boolean hadPropRejects() {
        // Always false in this stub, which applies no property hunks. Subversion's patch applies
        // property diffs, so SVNKit reports here whether any of them were rejected.
        return false;
    }
}
