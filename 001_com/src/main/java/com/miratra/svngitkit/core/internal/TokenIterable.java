/*
 * Iterable over the non-empty slash-separated segments of a path; each iterator() starts a fresh
 * tokenizer.
 */
package com.miratra.svngitkit.core.internal;

import java.util.Iterator;

final class TokenIterable implements Iterable<String>
{
	final String path;

	TokenIterable( final String path )
	{
		this.path = path;
	}

	public Iterator<String> iterator()
	{
		return new TokenIterator( this );
	}
}
