// Stands in for the org.tmatesoft.svn library: translates a file between repository form and working form (line ends, keywords, symlinks).
package org.tmatesoft.svn.core.internal.wc.admin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public final class SVNTranslator {

    private static final String LINK_PREFIX = "link ";

    private SVNTranslator() {
    }

    /**
     * Writes src translated to dst. With expand the result is the working form: line ends as
     * eolBytes (or as the svn:eol-style eolStyle gives, native meaning this system's) and keywords
     * expanded; a special file ("link TARGET") becomes a symlink. Without expand it is the
     * repository form: keywords contracted, native line ends as LF, a symlink as "link TARGET".
     */
    public static void translate(File src, File dst, String eolStyle, byte[] eolBytes, Map<String, byte[]> keywords,
                                 boolean special, boolean expand) throws SVNException {
        try {
            if (special) {
                translateSpecial(src, dst, expand);
                return;
            }
            byte[] eol = eolBytes;
            if (eol == null && eolStyle != null) {
                eol = !expand && SVNProperty.EOL_STYLE_NATIVE.equals(eolStyle) ? SVNProperty.EOL_LF_BYTES : SVNProperty.getEOLBytes(eolStyle);
            }
            SVNFileUtil.ensureDirectoryExists(dst.getParentFile());
            if (eol == null && (keywords == null || keywords.isEmpty())) {
                Files.copy(src.toPath(), dst.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                return;
            }
            try (InputStream in = new SVNTranslatorInputStream(Files.newInputStream(src.toPath()), eol, true, keywords, expand);
                 OutputStream out = Files.newOutputStream(dst.toPath())) {
                in.transferTo(out);
            }
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR,
                    "Cannot translate '" + src + "' to '" + dst + "': " + e.getMessage()), e);
        }
    }

    private static void translateSpecial(File src, File dst, boolean expand) throws IOException, SVNException {
        String linkTarget = SVNFileUtil.getSymlinkName(src);
        if (expand) {
            if (linkTarget == null) {
                String text = new String(Files.readAllBytes(src.toPath()), StandardCharsets.UTF_8);
                linkTarget = text.startsWith(LINK_PREFIX) ? text.substring(LINK_PREFIX.length()) : null;
            }
            SVNFileUtil.deleteFile(dst);
            if (linkTarget == null || !SVNFileUtil.createSymlink(dst, linkTarget)) {
                // not a link in repository form, or no symlinks here: keep the content as it is
                Files.copy(src.toPath(), dst.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } else if (linkTarget != null) {
            SVNFileUtil.deleteFile(dst);
            Files.write(dst.toPath(), (LINK_PREFIX + linkTarget).getBytes(StandardCharsets.UTF_8));
        } else {
            Files.copy(src.toPath(), dst.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
