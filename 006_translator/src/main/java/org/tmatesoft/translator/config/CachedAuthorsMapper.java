/*
 * Resolves Git identities through an authors file whose parsed mapping is held as a snapshot in an
 * AtomicReference. The constructor parses the file at once. Each mapAuthorName or mapIdent call
 * first asks the current snapshot whether it is stale. If it is, the file is parsed again and the
 * new snapshot is published before the call delegates to that snapshot's mapping. When a parse
 * fails, whatever snapshot was current is kept: on the first load that is a snapshot over only the
 * fallback resolver, and later it is the last mapping that loaded.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.authors.AuthorMap;
import com.miratra.svngitkit.core.internal.authors.AuthorMapFiles;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.logging.Logger2;

public class CachedAuthorsMapper implements IdentityResolver {

    /**
     * Package-private, and used both as the file to parse and as the path named in log messages.
     */
    @NotNull
    final File authorsFile;
    @Nullable
    private final String authorsFileName;
    private final boolean ignoreErrors;
    @Nullable
    private final IdentityResolver fallbackMapper;
    /**
     * Holds the snapshot in use; a reload replaces it as a whole rather than changing it in place.
     */
    @NotNull
    private final AtomicReference<CachedMapping> mappingRef;

    public CachedAuthorsMapper(@NotNull File file, @Nullable String authorsFileName, @Nullable IdentityResolver fallbackMapper, boolean ignoreErrors) {
        this.authorsFile = file;
        this.authorsFileName = authorsFileName;
        this.ignoreErrors = ignoreErrors;
        this.fallbackMapper = fallbackMapper;
        // Seed snapshot with modification time 0 that wraps only the fallback resolver; the mapper
        // keeps it if the first read of the file fails.
        final CachedMapping mappingSnapshot = new CachedMapping(this, fallbackMapper, 0);
        this.mappingRef = new AtomicReference<CachedMapping>(reloadMapping(mappingSnapshot));
    }

    @Nullable
    @Override
    public String mapAuthorName(@NotNull PersonIdent ident) {
        final CachedMapping mapping = getMapping();
        // A null result means the file has no entry for this ident; it is logged with the file
        // path and returned as is.
        final String gitPerson = mapping.mapping.mapAuthorName(ident);
        if(gitPerson == null)
            Logger2.getLogger().info("%s <%s> is unmapped at '%s'", ident.getName(), ident.getEmailAddress(), authorsFile );
        else
            Logger2.getLogger().info("%s <%s> => %s; authors file: %s", ident.getName(), ident.getEmailAddress(), gitPerson, authorsFile );
        return gitPerson;
    }

    @Nullable
    @Override
    public PersonIdent mapIdent(@Nullable String name, @NotNull String emailAddress, @NotNull Date date) {
        final CachedMapping mapping = getMapping();
        return mapping.mapping.mapIdent(name, emailAddress, date);
    }

    // Reloads the authors file when the current snapshot is stale.
    private CachedMapping getMapping() {
        CachedMapping mappingSnapshot = mappingRef.get();
        if (mappingSnapshot.isStale()) {
            // The reload result may be the same stale snapshot when parsing fails, and it is
            // stored back unchanged in that case.
            final CachedMapping newMappingSnapshot = reloadMapping(mappingSnapshot);
            mappingRef.set(newMappingSnapshot);
            mappingSnapshot = newMappingSnapshot;
        }
        return mappingSnapshot;
    }

    private CachedMapping reloadMapping(@NotNull CachedMapping originalMappingSnapshot) {
        try {
            // The modification time is read before the file is parsed, so the snapshot records the
            // file's time as of the start of parsing.
            final long fileMTime = authorsFile.lastModified();
            final AuthorMap delegate = AuthorMapFiles.read(authorsFile, fallbackMapper, authorsFileName, ignoreErrors );
            return new CachedMapping(this, delegate, fileMTime);
        } catch (GitKitException2 e) {
            // A missing file is not logged, while other read errors are; in both cases the
            // snapshot passed in is returned, so callers keep the previous mapping.
            if (!(e.getCause() instanceof FileNotFoundException)) {
                Logger2.getLogger().info(e, "Failed to load authors file at '%s'", authorsFile);
            }
        }

        return originalMappingSnapshot;
    }

    @Override
    public IdentityResolver mappedOnly() {
        // The copy reads the same file again in its own constructor instead of sharing this
        // mapper's snapshot, and uses the fallback's mappedOnly form when a fallback exists.
        return new CachedAuthorsMapper(authorsFile, authorsFileName, fallbackMapper == null ? null : fallbackMapper.mappedOnly(), ignoreErrors);
    }

    /**
     * The 002 form: a non-strict authors file read (AuthorMapFiles' default).
     */
    public CachedAuthorsMapper(@NotNull File file, @Nullable String authorsFileName, @Nullable IdentityResolver fallbackMapper) {
        // Delegates with ignoreErrors set to false.
        this(file, authorsFileName, fallbackMapper, false);
    }
}
