/*
 * Serves a git object whose full content is already in memory. It answers the loader's type, size,
 * byte and stream queries from one array, so no further git command is run.
 */
package com.miratra.svngitkit.core.cli;

import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectStream;
import org.eclipse.jgit.lib.ObjectStream.SmallStream;

public class CachedObjectLoader extends ObjectLoader {

	private final byte[] bytes;
	private final int type;

	public CachedObjectLoader(byte[] bytes, int type) {
		this.bytes = bytes;
		this.type = type;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public long getSize() {
		return bytes.length;
	}

	public byte[] getCachedBytes() {
		return bytes;
	}

	public ObjectStream openStream() {
		return new SmallStream(type,bytes);
	}
}
