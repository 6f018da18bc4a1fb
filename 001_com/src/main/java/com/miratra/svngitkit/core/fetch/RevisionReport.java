/*
 * Groups the inputs for one revision of a fetch: the fetcher, a copy-from setting, the revision
 * and its minimum, the changed paths, a list of revision entries and a range mode. All fields
 * except sendCopyFrom and mode are final. dump writes each entry's number and source between
 * separator lines to the debug log.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.internal.ChangedPaths;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RevisionEntry;

import java.util.List;

class RevisionReport {

	final RepositoryFetcher context;
	boolean sendCopyFrom;
	final long revision;
	final ChangedPaths source;
	private final List<RevisionEntry> revisions;
	final long minRevision;
	public RevisionRange mode;

	/**
	 * The list parameter is raw and stored as is, so a list holding anything other than
	 * RevisionEntry fails only when dump iterates it, with a ClassCastException.
	 */
	RevisionReport(RepositoryFetcher context, boolean sendCopyFrom, long revision, ChangedPaths source, List revisions, long minRevision, RevisionRange mode) {
		this.context = context;
		this.sendCopyFrom = sendCopyFrom;
		this.revision = revision;
		this.source = source;
		this.revisions = revisions;
		this.minRevision = minRevision;
		this.mode = mode;
	}

	/**
	 * The whole text is built before the logger call, whatever logging level is active.
	 */
	public void dump() {
		StringBuilder sb= new StringBuilder();
		sb.append("sendCopyFrom=").append(sendCopyFrom).append('\n');
		for (RevisionEntry entry : revisions) {
			sb.append("======").append('\n');
			sb.append('r').append(entry.getRevisionNumber()).append('\n');
			sb.append(entry.getSource());
			sb.append("======").append('\n');
		}
		Log.getLogger().debug(sb.toString());
	}
}
