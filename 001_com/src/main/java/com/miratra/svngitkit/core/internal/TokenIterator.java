/*
 * Yields path segments from a StringTokenizer that uses '/' as delimiter and does not return
 * delimiters, so leading, trailing and repeated slashes produce no empty segments; remove() is
 * unsupported.
 */
package com.miratra.svngitkit.core.internal;

import java.util.Iterator;
import java.util.StringTokenizer;

class TokenIterator implements Iterator
{
	final StringTokenizer tokenizer;
	final TokenIterable outer;

	TokenIterator( TokenIterable o )
	{
		outer = o;
		tokenizer = new StringTokenizer( outer.path, "/", false );
	}

	public boolean hasNext()
	{
		return tokenizer.hasMoreTokens();
	}

	public String nextToken()
	{
		return tokenizer.nextToken();
	}

	public void remove()
	{
		throw new UnsupportedOperationException();
	}

	public Object next()
	{
		return nextToken();
	}
}
