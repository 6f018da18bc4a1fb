/*
 * Answers identity lookups by forwarding them to a snapshot delegate built from an authors file.
 * Every lookup goes through currentMapping, which compares the file's modification time with the
 * one recorded in the snapshot. On a mismatch it loads a new delegate and publishes it in the
 * AtomicReference. When a load fails the previous snapshot stays in use, so lookups keep working
 * on the last good mapping or on the fallback.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.internal.a.e;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.logging.Log2;

/**
 * An authors mapper delegate that caches its counterpart by
 * reloading it from an authors file automatically
 * whenever the authors file is changed on the disk. 
 */
public class CachedAuthorsMapper implements e {

	/**
	 * Package-visible so CachedMapping can read its modification time in isStale.
	 */
	@NotNull
	final File authorsFile;

	@Nullable
	private final String authorsEncoding;
	
	private final boolean strict;

	@Nullable
	private final e fallback;

	/**
	 * Always holds a snapshot, because the constructor stores either a freshly loaded one or the
	 * seed that wraps the fallback.
	 */
	@NotNull
	private final AtomicReference<CachedMapping> cache; 

	public CachedAuthorsMapper(@NotNull File authorsFile, @Nullable String encoding, @Nullable e fallback, boolean strict) {
		this.authorsFile = authorsFile;
		this.authorsEncoding = encoding;
		this.strict = strict;
		this.fallback = fallback;
		// The seed carries timestamp 0, so if this first load fails it stays stale and every later
		// lookup retries the load.
		cache = new AtomicReference<CachedMapping>(
				reloadMapping(new CachedMapping(this, fallback, 0)));
	}

	@Override
	@Nullable
	public String a(@NotNull PersonIdent ident) {
		CachedMapping m = currentMapping();
		Log2.getInstance().logFormatted("Fetching short name for '%s' from '%s'", ident, authorsFile);
		return m.mapping.a(ident);
	}

	@Override
	@Nullable
 	public PersonIdent a(@Nullable String svnUsername, @NotNull String svnUuid, @NotNull Date date) {
        // Uses the same staleness check as the short-name lookup, so either kind of call can
        // trigger a reload.
        return currentMapping().mapping.a(svnUsername, svnUuid, date);		
	}

 	/**
 	 * The get, check and set are separate steps, so concurrent callers may each reload; each sets
 	 * a complete snapshot and the last set wins.
 	 */
 	private CachedMapping currentMapping() {
		CachedMapping m = cache.get();
		if (m.isStale()) {
			m = reloadMapping(m);
			cache.set(m);
		}
		return m;
	}

	private CachedMapping reloadMapping(@NotNull CachedMapping m) {
		try {
			// The time is read before parsing, so an edit made during parsing leaves a mismatch
			// and the next lookup reloads again.
			final long timestamp = authorsFile.lastModified();
			final com.miratra.svngitkit.core.internal.a.a delegate = com.miratra.svngitkit.core.internal.a.d.a(authorsFile, fallback, authorsEncoding, strict);
			return new CachedMapping(this, delegate, timestamp);
		} catch (com.miratra.svngitkit.core.b.i e) {
			if (e.getCause() instanceof FileNotFoundException) {
				// A missing authors file is not reported.
			} else {
				Log2.getInstance().logWithCause(e, "Failed to load authors file at '%s'", authorsFile);
			}
			// The old snapshot comes back still stale, so the load is retried on the next lookup
			// rather than cached as a failure.
			return m;
		}
	}

}
