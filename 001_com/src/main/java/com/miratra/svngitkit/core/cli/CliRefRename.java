/*
 * Lets JGit build a rename from two ref updates but refuses to perform it: doRename always throws
 * UnsupportedOperationException.
 */
package com.miratra.svngitkit.core.cli;

import java.io.IOException;

import org.eclipse.jgit.lib.RefRename;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.RefUpdate.Result;

public class CliRefRename extends RefRename {

	protected CliRefRename(RefUpdate src, RefUpdate dst) {
		super(src, dst);
	}

	@Override
	protected Result doRename() throws IOException {
		throw new UnsupportedOperationException("Branch renaming is not supported");
	}
}
