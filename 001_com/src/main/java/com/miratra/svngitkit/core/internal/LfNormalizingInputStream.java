/*
 * A thin subclass of JGit's AutoLFInputStream that exposes its two constructors as they are,
 * passing detectBinary and abortIfBothCrLfOccur straight to the parent.
 */
package com.miratra.svngitkit.core.internal;

import java.io.InputStream;

import org.eclipse.jgit.util.io.AutoLFInputStream;

public class LfNormalizingInputStream extends AutoLFInputStream {
	public LfNormalizingInputStream(InputStream in, boolean detectBinary) {
		super(in, detectBinary);
	}

	public LfNormalizingInputStream(InputStream in, boolean detectBinary, boolean abortIfBothCrLfOccur) {
		super(in, detectBinary, abortIfBothCrLfOccur);
	}
}
