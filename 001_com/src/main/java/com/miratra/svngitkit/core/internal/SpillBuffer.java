package com.miratra.svngitkit.core.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;

/**
 * Collects written bytes in memory until they pass 1 MiB, then moves them to a temporary file and
 * goes on writing there. Close it before reading it back; dispose deletes the temporary file.
 */
public class SpillBuffer extends OutputStream {

	/**
	 * 1 MiB is 1,048,576 bytes. A write that would take the total past it moves everything to the
	 * temporary file first.
	 */
	private static final int IN_MEMORY_LIMIT = 1024 * 1024;

	private ByteArrayOutputStream memory = new ByteArrayOutputStream();
	private File file;
	private OutputStream fileStream;
	private long size;

	@Override
	public void write(int b) throws IOException {
		reserve(1);
		target().write(b);
		size++;
	}

	@Override
	public void write(@NotNull byte[] bytes, int offset, int length) throws IOException {
		reserve(length);
		target().write(bytes, offset, length);
		size += length;
	}

	@Override
	public void flush() throws IOException {
		if (fileStream != null) {
			fileStream.flush();
		}
	}

	@Override
	public void close() throws IOException {
		// Only the file stream needs closing; in-memory content stays readable after close.
		if (fileStream != null) {
			fileStream.close();
			fileStream = null;
		}
	}

	public long getSize() {
		return size;
	}

	public boolean isInMemory() {
		return file == null;
	}

	/**
	 * The content, for a buffer that is still in memory.
	 */
	@NotNull
	public byte[] getBytes() {
		// Valid only before the buffer spills; openInputStream works in both cases.
		Log.check(isInMemory());
		return memory.toByteArray();
	}

	@NotNull
	public byte[] toByteArray() {
		return getBytes();
	}

	/**
	 * Reads the content back. With disposeOnClose, closing the stream also disposes the buffer.
	 */
	@NotNull
	@SneakyThrows
	public InputStream openInputStream(final boolean disposeOnClose) {
		// The in-memory content is copied, so later writes do not show in a stream that is already
		// open.
		final InputStream in = isInMemory() ? new ByteArrayInputStream(memory.toByteArray()) : new FileInputStream(file);
		if (!disposeOnClose) {
			return in;
		}
		return new FilterInputStream(in) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					dispose();
				}
			}
		};
	}

	/**
	 * Drops the content and deletes the temporary file, if there is one.
	 */
	public void dispose() {
		FileUtil.closeQuietly(fileStream);
		fileStream = null;
		if (file != null) {
			file.delete();
			file = null;
		}
		memory = new ByteArrayOutputStream();
		// After dispose the buffer starts over, empty and in memory, and can be written again.
		size = 0;
	}

	private OutputStream target() {
		return fileStream != null ? fileStream : memory;
	}

	private void reserve(int length) throws IOException {
		// Example: 1,048,000 bytes held plus a 1,000-byte write makes 1,049,000, which spills.
		// Exactly 1,048,576 stays in memory. Once spilled, every later write goes to the file.
		if (file != null || size + length <= IN_MEMORY_LIMIT) {
			return;
		}
		file = File.createTempFile("spill", ".tmp");
		fileStream = new FileOutputStream(file);
		// Bytes already in memory are copied first, so the file keeps the write order.
		memory.writeTo(fileStream);
		memory = new ByteArrayOutputStream();
	}
}
