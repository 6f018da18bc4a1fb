/*
 * Abstracts running git with an argument list, an optional environment and optional standard
 * input. The output comes back either whole as bytes or as a stream.
 */
package com.miratra.svngitkit.core.cli;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import com.miratra.svngitkit.core.error.GitKitException2;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface GitExecutor {

	GitExecutor inDirectories(File[] args);

	@NotNull
	byte[] run(@NotNull List<String> args, @Nullable Map<String, String> environment, @Nullable InputStream input);

	@NotNull
	InputStream stream(@NotNull List<String> args, @Nullable Map<String, String> environment, @Nullable InputStream input) throws GitKitException2;
}
