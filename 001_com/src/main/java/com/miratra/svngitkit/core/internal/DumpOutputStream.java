package com.miratra.svngitkit.core.internal;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * Passes the content of one file on to the target stream and keeps a copy of it, which is written
 * to the log, with the file's path and revision, when the stream is closed. Used for the file
 * chosen by the dump property of the fetch editors.
 */
public class DumpOutputStream extends FilterOutputStream {

	private final String path;
	private final long revision;
	private final Logger logger;
	private final ByteArrayOutputStream copy = new ByteArrayOutputStream();

	public DumpOutputStream(@NotNull OutputStream target, @NotNull String path, long revision, @NotNull Logger logger) {
		super(target);
		this.path = path;
		this.revision = revision;
		this.logger = logger;
	}

	@Override
	public void write(int b) throws IOException {
		// The target is written first, so bytes the target rejects with an exception never reach
		// the copy.
		out.write(b);
		copy.write(b);
	}

	@Override
	public void write(@NotNull byte[] bytes, int offset, int length) throws IOException {
		out.write(bytes, offset, length);
		copy.write(bytes, offset, length);
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			// Logged in finally, so the content appears even when closing the target fails. The
			// bytes are decoded as UTF-8 whatever the file's encoding.
			logger.info("Content of " + path + " at r" + revision + " (" + copy.size() + " bytes):\n"
					+ new String(copy.toByteArray(), StandardCharsets.UTF_8));
		}
	}
}
