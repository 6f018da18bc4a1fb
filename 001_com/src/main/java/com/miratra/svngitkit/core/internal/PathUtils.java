/*
 * Static helpers for slash-separated repository paths and per-segment '*' patterns; the class
 * keeps no state. Plain-path routines find parents, prefixes, shared segments and relative paths
 * by scanning characters for '/', while segmentsFrom and segments hand the walking to
 * SegmentIterable and TokenIterable. The pattern checks build on one another: matchesPathPattern
 * and segmentsEqual step through segments and call matchesPattern or patternsOverlap, and these
 * rely on matchGroups and its backward literal search. encodePath and decodePath turn each segment
 * to and from a percent-escaped form, and a malformed escape is reported as PatternException.
 */
package com.miratra.svngitkit.core.internal;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class PathUtils
{
	/**
	 * Returns everything before the last slash, so "a/b/c" gives "a/b"; an empty path or one
	 * without a slash has the empty root as its parent.
	 */
	@NotNull
	public static String getParent( @NotNull String segment )
	{
		if( segment.length() == 0 )
			return "";

		int index = segment.lastIndexOf( "/" );
		if( index == -1 )
			return "";
		return segment.substring( 0, index );
	}

	/**
	 * True when ancestor is path itself or a whole-segment prefix of it, and excludeSame rejects
	 * the equal case. The empty ancestor counts as the root of every path. Except under the empty
	 * ancestor, a longer path that ends in a slash is not accepted.
	 */
	public static boolean isAncestorPath( @NotNull String path, @NotNull String ancestor, boolean excludeSame )
	{
		if( path.length() < ancestor.length() )
			return false;
		if( ancestor.length() == 0 )
			return path.length() != 0 || !excludeSame;
		if( !path.startsWith( ancestor ) )
			return false;

		if( path.length() == ancestor.length() )
			return !excludeSame;

		// An ancestor written with a trailing slash is treated as if it had none, so "a/" and "a"
		// both require path to have '/' at index 1, as in "a/b"; "ab" fails.
		int ancestorEnd = ancestor.endsWith( "/" ) ? ancestor.length() - 1 : ancestor.length();
		if( path.charAt( ancestorEnd ) != '/' || path.charAt( path.length() - 1 ) == '/' )
			return false;

		return true;
	}

	/**
	 * Counts slashes plus one, so "a/b/c" gives 3, and null or empty gives 0. Slashes are not
	 * collapsed, so "a//b" counts 3 and a trailing slash adds one.
	 */
	public static int countSegments( @Nullable String path )
	{
		if( path == null )
			return 0;
		int length = path.length();
		if( length == 0 )
			return 0;
		int count = 1;
		for( int i = 0; i < length; i++ )
			if( path.charAt( i ) == '/' )
				count++;
		return count;
	}

	/**
	 * Yields the prefixes of path that end just before a slash, starting with the prefix made of
	 * the first segments segments, and ending with the whole path only when preferTail is set.
	 * Example: "a/b/c" with 1 and preferTail gives "a", "a/b", "a/b/c"; with 0 the first item is
	 * the empty prefix.
	 */
	@NotNull
	public static Iterable<String> segmentsFrom( @NotNull String path, int segments, boolean preferTail )
	{
		int length = path.length();

		int index = 0;
		if( segments > 0 )
		{
			int segmentCount = 0;
			// Starting past the end makes the iterator yield nothing when path has fewer than
			// segments-1 slashes or is empty.
			index = length + 1;
			for( int i = 0; i < length; i++ )
			{
				char c = path.charAt( i );
				if( c == '/' )
					segmentCount++;
				if( segmentCount == segments )
				{
					index = i;
					break;
				}
			}
			// Exactly segments-1 slashes means the requested prefix is the whole path, as with
			// "a/b/c" and 3, so only the path itself can be yielded, and only with preferTail.
			if( length > 0 && segmentCount == segments - 1 )
				index = length;
		}
		return new SegmentIterable( index, length, preferTail, path );
	}

	/**
	 * Longest common prefix that ends on a segment boundary, not merely the shared characters:
	 * "a/b/c" and "a/b/d" give "a/b", while "a/bc" and "a/b" give "a".
	 */
	@NotNull
	public static String commonPrefix( @NotNull String a, @NotNull String b )
	{
		int length1 = a.length();
		int length2 = b.length();

		if( length1 == 0 || length2 == 0 )
			return "";

		int index = 0;
		for( int i = 0; i < length1; i++ )
		{
			if( i >= length2 )
				break;

			char c1 = a.charAt( i );
			if( c1 != b.charAt( i ) )
			{
				return a.substring( 0, index );
			}
			// index remembers the last shared slash, which becomes the cut if a later character
			// differs.
			if( c1 == '/' )
				index = i;
		}
		int minLength = Math.min( length1, length2 );
		// One string is a character prefix of the other; it is a shared path only if the longer
		// one continues with a slash, as "a/b" does within "a/b/c".
		if( length1 != length2 && ( length1 > minLength ? a : b ).charAt( minLength ) != '/' )
			return a.substring( 0, index );
		return length1 < length2 ? a : b;
	}

	/**
	 * Counts the whole leading segments both paths share: "a/b/c" and "a/b/d" give 2, "a/b" and
	 * "a/b/c" give 2, and "a/b" and "a/bc" give 1.
	 */
	public static int countCommonSegments( @NotNull String a, @NotNull String b )
	{
		int length1 = a.length();
		int length2 = b.length();

		if( length1 == 0 || length2 == 0 )
			return 0;

		int count = 0;
		int minLength = Math.min( length1, length2 );
		for( int i = 0; i < minLength; i++ )
		{
			char c1 = a.charAt( i );
			if( c1 != b.charAt( i ) )
			{
				return count;
			}
			if( c1 == '/' )
			{
				// A slash in the last position of either string ends no shared segment, so it is
				// not counted.
				if( i < length1 - 1 && i < length2 - 1 )
					count++;
			}
		}
		// The final compared segment counts only if each string either ends here or continues with
		// a slash.
		if( length1 == minLength || a.charAt( minLength ) == '/' )
			if( length2 == minLength || b.charAt( minLength ) == '/' )
				count++;
		return count;
	}

	/**
	 * Returns the first segments segments, so "a/b/c" with 2 gives "a/b". Zero gives the empty
	 * string, while a count at or above the number of segments, or below zero, returns the whole
	 * path. A trailing slash is not counted as a separator.
	 */
	@NotNull
	public static String getPrefix( @NotNull String path, int segments )
	{
		if( segments == 0 )
			return "";

		int segmentCount = 0;
		int length = path.length();
		for( int i = 0; i < length; i++ )
		{
			char c = path.charAt( i );
			if( c == '/' && i < length - 1 )
				segmentCount++;
			if( segmentCount == segments )
			{
				return path.substring( 0, i );
			}
		}

		return path;
	}

	/**
	 * Expects a non-empty path to begin with '/', which is checked with Log.assertTrue, and drops
	 * that one character.
	 */
	@NotNull
	public static String stripLeadingSlash( @NotNull String path )
	{
		if( path.length() == 0 )
			return path;
		Log.assertTrue( path.charAt( 0 ) == '/' );
		return path.substring( 1 );
	}

	public static boolean isRelated( @NotNull String a, @NotNull String b )
	{
		return isAncestorPath( a, b, false ) || isAncestorPath( b, a, false );
	}

	/**
	 * An empty side is dropped so that no stray slash appears: join("", "b") is "b".
	 */
	@NotNull
	public static String join( @NotNull String parent, @NotNull String child )
	{
		if( parent.length() == 0 )
			return child;
		if( child.length() == 0 )
			return parent;
		return parent + "/" + child;
	}

	/**
	 * Returns the part after the last slash, so "a/b/" yields the empty string.
	 */
	@NotNull
	public static String getBaseName( @NotNull String path )
	{
		if( path.length() == 0 )
			return "";

		int index = path.lastIndexOf( "/" );
		if( index == -1 )
			return path;
		return path.substring( index + 1 );
	}

	/**
	 * Both absolute paths are converted to forward slashes before comparing, so the platform
	 * separator does not matter; the result is null when file is neither root nor under it.
	 */
	@Nullable
	public static String getRelativeFilePath( @NotNull File root, @NotNull File file )
	{
		String rootPath = root.getAbsolutePath().replace( File.separator, "/" );
		String filePath = file.getAbsolutePath().replace( File.separator, "/" );
		return relativize( rootPath, filePath );
	}

	/**
	 * Strips basePath and the slash after it, so "a/b/c" against "a" gives "b/c". An equal or
	 * empty filePath gives "", a missing base returns filePath unchanged, and a path not under
	 * base, such as "ab" against "a", gives null.
	 */
	@Nullable
	public static String relativize( @Nullable String basePath, @Nullable String filePath )
	{
		if( filePath == null || filePath.length() == 0 )
		{
			Log.assertTrue( filePath == null || filePath.length() == 0 );
			return "";
		}

		if( filePath.equals( basePath ) )
			return "";
		if( basePath == null || basePath.length() == 0 )
			return filePath;

		// Appending the slash stops a sibling that only shares leading characters from matching.
		if( !filePath.startsWith( basePath + "/" ) )
			return null;

		return filePath.substring( basePath.length() + 1, filePath.length() );
	}

	/**
	 * Removes base and the slash after it from segment, so "a" taken from "a/b" leaves "b"; base
	 * must be segment itself or its ancestor, as the assertion checks.
	 */
	@NotNull
	public static String stripPrefix( @NotNull String base, @NotNull String segment )
	{
		Log.assertTrue( isAncestorPath( segment, base, false ) );

		if( base.length() == 0 )
			return segment;
		if( base.length() == segment.length() )
			return "";
		return segment.substring( base.length() + 1 );
	}

	/**
	 * Returns the segment of basePath that directly follows the ancestor segment: "a/b/c" with "a"
	 * gives "b", and with "" gives "a". segment must be a proper ancestor of basePath.
	 */
	@NotNull
	public static String getSegment( @NotNull String basePath, @NotNull String segment )
	{
		Log.assertTrue( isAncestorPath( basePath, segment, true ) );

		// Skips the ancestor and its slash; the root ancestor has no slash to skip.
		int beginIndex = segment.length() == 0 ? 0 : segment.length() + 1;
		if( basePath.startsWith( "/" ) )
			basePath = basePath.substring( 1 );
		int slashIndex = basePath.indexOf( "/", beginIndex );
		if( slashIndex == -1 )
			slashIndex = basePath.length();

		return basePath.substring( beginIndex, slashIndex );
	}

	/**
	 * Iterates only non-empty segments, so leading, trailing and doubled slashes are skipped.
	 */
	@NotNull
	public static Iterable<String> segments( @NotNull String pattern )
	{
		return new TokenIterable( pattern );
	}

	/**
	 * True when both have the same countSegments value and each pair of segments could match a
	 * common name according to patternsOverlap, so wildcards may sit on either side.
	 */
	public static boolean segmentsEqual( @NotNull String path, @NotNull String pattern )
	{
		int patternCount = countSegments( pattern );
		int pathCount = countSegments( path );
		if( patternCount != pathCount )
			return false;

		Iterable<String> pathSegments = segments( path );
		Iterable<String> patternSegments = segments( pattern );
		Iterator<String> pathIterator = pathSegments.iterator();
		Iterator<String> patternIterator = patternSegments.iterator();
		while( pathIterator.hasNext() && patternIterator.hasNext() )
		{
			String pathSegment = pathIterator.next();
			String patternSegment = patternIterator.next();
			if( !patternsOverlap( pathSegment, patternSegment ) )
				return false;
		}
		return true;
	}

	// Adds the text between oldIndex and lastIndex (if any) and returns the new last index.
	private static int addSegment( String result, int index, int oldIndex, List<String> segments, int lastIndex )
	{
		// A lastIndex of -1 means no wildcard follows this literal yet, so there is nothing to
		// capture.
		if( lastIndex != -1 )
			segments.add( result.substring( oldIndex, lastIndex ) );
		return index;
	}

	// Returns the texts matched by the wildcards of the pattern, or null if the path doesn't match.
	@Nullable
	public static String[] matchGroups( @NotNull String pattern, @NotNull String path )
	{
		// The pattern is cut into literal runs around each run of '*', and these arrays hold their
		// bounds; "a*b*c" gives the runs a, b and c. There is never more than one run per
		// character plus one, so the arrays cannot overflow.
		int[] startSegmentIndex = new int[pattern.length() + 1];
		int[] endSegmentIndex = new int[pattern.length() + 1];
		int count = 0;
		int start = 0;
		int end = 0;
		for( int i = 0; i < pattern.length(); i++ )
		{
			char c = pattern.charAt( i );
			if( c == '*' )
			{
				startSegmentIndex[count] = start;
				endSegmentIndex[count] = end;
				count++;
				// Adjacent stars collapse into one wildcard, so "a**b" has two literals and one
				// group.
				while( i + 1 < pattern.length() && pattern.charAt( i + 1 ) == '*' )
					i++;
				start = i + 1;
				end = start;
			}
			else
			{
				end++;
			}
		}

		startSegmentIndex[count] = start;
		endSegmentIndex[count] = end;
		count++;

		// index is the right edge of the part of the path not yet matched; literals are matched
		// from the last back to the first.
		int index = path.length();

		// A single literal means there is no wildcard: the path must equal the pattern, and the
		// result is then an empty group array.
		if( count == 1 )
		{
			return path.equals( pattern ) ? new String[0] : null;
		}

		int lastIndex = -1;
		List<String> segments = new ArrayList<>();
		for( int k = count - 1; k >= 0; k-- )
		{
			int oldStart = startSegmentIndex[k];
			int oldEnd = endSegmentIndex[k];
			int length = oldEnd - oldStart;
			if( k == 0 )
			{
				// The first literal must begin the remaining path, and the first wildcard captures
				// from its end up to the next literal.
				String subPattern = pattern.substring( oldStart, oldEnd );
				if( !path.substring( 0, index ).startsWith( subPattern ) )
					return null;
				segments.add( path.substring( length, lastIndex ) );
				index = 0;
			}
			else if( oldStart == oldEnd )
			{
				// An empty literal here can only be the last one, from a pattern ending in '*', so
				// the wildcard before it captures through the end of the path.
				lastIndex = index;
			}
			else if( k == count - 1 )
			{
				// A non-empty last literal must be the suffix of the path.
				String substr = pattern.substring( oldStart, oldEnd );
				if( index < length )
					return null;
				if( !substr.equals( path.substring( index - length, index ) ) )
					return null;
				lastIndex = addSegment( path, index - length, index, segments, lastIndex );
				index -= length;
			}
			else
			{
				// A middle literal takes its rightmost occurrence left of index, so later
				// wildcards capture as little as possible.
				int tail = findLastMatch( path, pattern, oldStart, oldEnd, index );
				if( tail < 0 )
					return null;
				lastIndex = addSegment( path, tail - length, tail, segments, lastIndex );
				index = tail - length;
			}
		}
		// Groups were collected from right to left; for "a*b*c" and "axbyc", "c" ends at 5, "b"
		// ends at 3 and captures "y", and "a" leaves "x", so the list [y, x] becomes [x, y].
		Collections.reverse( segments );
		if( index == 0 )
			return segments.toArray( new String[segments.size()] );
		return null;
	}

	/**
	 * Scans leftwards from index for the rightmost place where the literal pattern[oldStart,
	 * oldEnd) ends, and returns that exclusive end, or -1 once fewer than its length of characters
	 * remain. The last literal character is compared first, which skips the substring comparison
	 * where it cannot match.
	 */
	private static int findLastMatch( String path, String pattern, int oldStart, int oldEnd, int index )
	{
		int length = oldEnd - oldStart;
		if( index < length )
			return -1;
		char lastPatternChar = pattern.charAt( oldEnd - 1 );
		while( true )
		{
			char currentPathChar = path.charAt( index - 1 );
			if( currentPathChar == lastPatternChar )
			{
				String fromIndex = path.substring( index - length, index );
				String pat = pattern.substring( oldStart, oldEnd );
				if( fromIndex.equals( pat ) )
				{
					return index;
				}
				index--;
				if( index < length )
					return -1;
			}
			else
			{
				index--;
				if( index < length )
					return -1;
			}
		}
	}

	/**
	 * Only the first '*' is handled: returns the text between the literal prefix and suffix, or
	 * the pattern itself when it has no '*' and equals path. The length check stops prefix and
	 * suffix from overlapping, so "ab*ba" rejects "aba".
	 */
	@Nullable
	public static String matchSingleWildcard( @NotNull String pattern, @NotNull String path )
	{
		int index = pattern.indexOf( '*' );
		if( index < 0 )
		{
			return pattern.equals( path ) ? pattern : null;
		}
		String prefix = pattern.substring( 0, index );
		String postfix = pattern.substring( index + 1 );
		if( path.length() < prefix.length() + postfix.length() )
			return null;
		if( path.startsWith( prefix ) && path.endsWith( postfix ) )
		{
			return path.substring( prefix.length(), path.length() - postfix.length() );
		}
		return null;
	}

	/**
	 * "*" and exact equality return early; otherwise the pattern needs a '*' and matchGroups must
	 * find groups for it.
	 */
	public static boolean matchesPattern( @NotNull String pattern, @NotNull String path )
	{
		if( pattern.equals( "*" ) || pattern.equals( path ) )
			return true;
		int index = pattern.indexOf( '*' );
		if( index < 0 )
			return false;
		return matchGroups( pattern, path ) != null;
	}

	/**
	 * Splits the pattern at each '*' and looks up the tokens in order: the first must start the
	 * target, the last must end it, and the middle ones are found left to right after the previous
	 * match. Without a '*' this becomes equality; "a*c" matches "abc" because "a" is found at 0
	 * and "c" ends at 3.
	 */
	public static boolean globMatches( @NotNull String pattern, @NotNull String target )
	{
		if( pattern.length() == 0 )
			return target.length() == 0;

		int searchIndex = 0;
		int segmentStart = 0;

		for( int i = 0; i <= pattern.length(); i++ )
		{
			if( i != pattern.length() && pattern.charAt( i ) != '*' )
				continue;

			String token = pattern.substring( segmentStart, i );
			// the first token must match at the start and the last one at the end of the target
			boolean nonEmptyPrefix = segmentStart == 0;
			segmentStart = i + 1;

			if( token.length() == 0 )
				continue;

			boolean nonEmptySuffix = i == pattern.length();

			// The final token is searched from the end so that it can land at the end of the
			// target even if it also occurs earlier; an absent token gives -1, which the next
			// check rejects, as it does an overlap with an earlier token.
			int found = nonEmptySuffix && !nonEmptyPrefix ? target.lastIndexOf( token ) : target.indexOf( token, searchIndex );
			if( found < searchIndex )
				return false;

			if( nonEmptyPrefix && found != 0 )
				return false;

			searchIndex = found + token.length();
			if( nonEmptySuffix && searchIndex != target.length() )
				return false;
		}

		return true;
	}

	public static boolean matchesPathPattern( @NotNull String pattern, @NotNull String path, boolean excludeSame )
	{
		Iterable<String> patternIter = segments( pattern );
		Iterable<String> pathIter = segments( path );
		Iterator<String> patternIterator = patternIter.iterator();
		Iterator<String> pathIterator = pathIter.iterator();
		while( true )
		{
			boolean patternIterHasNext = patternIterator.hasNext();
			boolean pathIterHasNext = pathIterator.hasNext();
			if( !patternIterHasNext && !pathIterHasNext )
				return !excludeSame;
			if( !pathIterHasNext )
				return true;
			if( !patternIterHasNext )
				return false;
			String patternSegment = patternIterator.next();
			String segment = pathIterator.next();
			if( !matchesPattern( patternSegment, segment ) )
				return false;
		}
	}

	public static boolean hasWildcard( @NotNull String segment )
	{
		return segment.contains( "*" );
	}

	@NotNull
	public static String getTail( @NotNull String basePath )
	{
		return SVNPathUtil.tail( basePath );
	}

	@NotNull
	public static String withoutTail( @NotNull String basePath )
	{
		return SVNPathUtil.removeTail( basePath );
	}

	/**
	 * Splits both strings on '/' and compares them position by position; only a whole segment "*"
	 * in a acts as a wildcard, and the segments of b are taken literally. String.split drops
	 * trailing empty segments.
	 */
	public static boolean segmentsMatch( @NotNull String a, @NotNull String b )
	{
		String[] sa = a.split( "/" );
		String[] sb = b.split( "/" );
		if( sa.length != sb.length )
			return false;
		for( int i = 0, sbLength = sa.length; i < sbLength; i++ )
			if( !sa[i].equals( sb[i] ) && !sa[i].equals( "*" ) )
				return false;
		return true;
	}

	/**
	 * Returns the text after the last dot of the base name: "a/b.tar.gz" gives "gz", while
	 * "x.d/file" and dot-files such as ".rc" give "".
	 */
	@NotNull
	public static String getExtension( @NotNull String file )
	{
		int index = file.lastIndexOf( '.' );
		if( index == -1 || index < file.lastIndexOf( '/' ) )
			return "";

		String name = getBaseName( file );
		if( name.startsWith( "." ) )
			return "";

		return file.substring( index + 1 );
	}

	/**
	 * Encodes each non-empty segment and rejoins the segments with single slashes, so leading and
	 * doubled slashes are dropped; the slash added after the last segment is removed at the end.
	 */
	@NotNull
	public static String encodePath( @NotNull String path )
	{
		if( path.length() == 0 )
			return "";

		Iterable<String> segments = PathUtils.segments( path );
		StringBuilder encodedPath = new StringBuilder();
		for( String segment : segments )
		{
			String encodedSegment = encodeSegment( segment );
			encodedPath.append( encodedSegment );
			encodedPath.append( '/' );
		}
		encodedPath.deleteCharAt( encodedPath.length() - 1 );
		return encodedPath.toString();
	}

	/**
	 * Works like encodePath in reverse, decoding each segment and failing with PatternException on
	 * a malformed escape.
	 */
	@NotNull
	public static String decodePath( @NotNull String path ) throws PatternException
	{
		if( path.length() == 0 )
			return "";

		Iterable<String> segments = PathUtils.segments( path );
		StringBuilder decodedPath = new StringBuilder();
		for( String segment : segments )
		{
			String decodedSegment = decodeSegment( segment );
			decodedPath.append( decodedSegment );
			decodedPath.append( '/' );
		}
		decodedPath.deleteCharAt( decodedPath.length() - 1 );
		return decodedPath.toString();
	}

	public static boolean isAscii( char c )
	{
		return c >= 0 && c < 128;
	}

	public static boolean isAsciiOnly( String segment )
	{
		for( int i = 0; i < segment.length(); i++ )
			if( segment.charAt( i ) > 0x7f )
				return false;
		return true;
	}

	/**
	 * Accepts the empty path, or segments joined by single slashes with no leading or trailing
	 * slash.
	 */
	public static boolean isValidPath( @NotNull String pattern )
	{
		if( pattern.length() == 0 )
			return true;

		if( pattern.startsWith( "/" ) || pattern.endsWith( "/" ) )
			return false;

		if( pattern.contains( "//" ) )
			return false;

		return true;
	}

	/**
	 * True when no segment holds more than one '*'.
	 */
	public static boolean hasValidWildcards( @NotNull String pattern )
	{
		String[] segments = pattern.split( "/" );
		for( String segment : segments )
		{
			int numberOfWildcards = 0;

			for( int i = 0; i < segment.length(); i++ )
			{
				char c = segment.charAt( i );

				if( c == '*' )
					numberOfWildcards++;
			}
			if( numberOfWildcards > 1 )
				return false;
		}
		return true;
	}

	public static void checkPattern( @NotNull String pattern ) throws PatternException
	{
		if( !PathUtils.isValidPath( pattern ) )
			throw new PatternException( "Pattern \"" + pattern + "\" is not empty and doesn't have format segment1/segment2/.../segmentN" );
	}

	/**
	 * Both locations are normalized before SVNKit compares their paths.
	 */
	public static boolean isWithinPath( @NotNull RepositoryLocation child, @NotNull RepositoryLocation parent )
	{
		RepositoryLocation normalizedChild = child.normalize();
		RepositoryLocation normalizedParent = parent.normalize();
		return SVNPathUtil.isWithinBasePath( normalizedChild.getPath(), normalizedParent.getPath() );
	}

	/**
	 * Normalizes both locations and lets SVNKit compute the path of child relative to parent.
	 */
	public static String relativePath( @NotNull RepositoryLocation parent, @NotNull RepositoryLocation child )
	{
		RepositoryLocation normalizedParent = parent.normalize();
		RepositoryLocation normalizedChild = child.normalize();
		return SVNPathUtil.getRelativePath( normalizedParent.getPath(), normalizedChild.getPath() );
	}

	/**
	 * Estimates whether two single-segment patterns can match a common name. "*" overlaps
	 * everything, and a literal is tested against the other pattern. Two wildcard patterns overlap
	 * when one literal head is a prefix of the other and one literal tail a suffix of the other;
	 * "ab*" and "a*c" overlap, since "a" prefixes "ab" and "" is a suffix of "c".
	 */
	private static boolean patternsOverlap( @NotNull String a, @NotNull String b )
	{
		if( "*".equals( a ) || "*".equals( b ) )
			return true;

		if( a.equals( b ) )
			return true;

		int index1 = a.indexOf( '*' );
		String prefix1 = index1 == -1 ? a : a.substring( 0, index1 );
		int index2 = b.indexOf( '*' );
		String prefix2 = index2 == -1 ? b : b.substring( 0, index2 );

		if( index1 == -1 && index2 == -1 )
			return false;

		if( index1 == -1 )
			return matchesPattern( b, a );

		if( index2 == -1 )
			return matchesPattern( a, b );

		if( !prefix1.startsWith( prefix2 ) && !prefix2.startsWith( prefix1 ) )
		{
			return false;
		}

		int lastIndex1 = a.lastIndexOf( '*' );
		String last1 = lastIndex1 == -1 ? a : a.substring( lastIndex1 + 1 );

		int lastIndex2 = b.lastIndexOf( '*' );
		String last2 = lastIndex2 == -1 ? b : b.substring( lastIndex2 + 1 );

		if( !last1.endsWith( last2 ) && !last2.endsWith( last1 ) )
		{
			return false;
		}

		return true;
	}

	/**
	 * Every Java platform supports UTF-8, so the fallback to the raw segment is not expected to
	 * run.
	 */
	@NotNull
	private static String encodeSegment( @NotNull String segment )
	{
		try
		{
			return encodeSegmentChars( segment );
		}
		catch( UnsupportedEncodingException ignored )
		{
			return segment;
		}
	}

	@NotNull
	private static String decodeSegment( @NotNull String segment ) throws PatternException
	{
		try
		{
			return decodeSegmentChars( segment );
		}
		catch( UnsupportedEncodingException ignored )
		{
			return segment;
		}
	}

	/**
	 * Rewrites only the characters that needsEscape flags, so ".a b*" becomes "%2Ea+b%2A".
	 */
	@NotNull
	private static String encodeSegmentChars( @NotNull String segment ) throws UnsupportedEncodingException
	{
		StringBuilder encodedSegment = new StringBuilder();
		for( int i = 0; i < segment.length(); i++ )
		{
			char currentChar = segment.charAt( i );
			if( needsEscape( segment, i, currentChar ) )
			{
				String charToInsert;
				// URLEncoder leaves '*' and '.' unchanged, so escapeChar percent-encodes those two
				// instead.
				if( isNotWildcardOrDot( currentChar ) )
				{
					charToInsert = URLEncoder.encode( String.valueOf( currentChar ), "UTF-8" );
				}
				else
				{
					charToInsert = escapeChar( currentChar );
				}
				encodedSegment.append( charToInsert );
			}
			else
			{
				encodedSegment.append( currentChar );
			}
		}
		return encodedSegment.toString();
	}

	/**
	 * URLDecoder reports a malformed % escape as IllegalArgumentException, which is rethrown as
	 * PatternException; it also turns '+' back into a space, as the encoder writes spaces.
	 */
	@NotNull
	private static String decodeSegmentChars( @NotNull String segment ) throws PatternException, UnsupportedEncodingException
	{
		try
		{
			return URLDecoder.decode( segment, "UTF-8" );
		}
		catch( IllegalArgumentException e )
		{
			throw new PatternException( e );
		}
	}

	protected static boolean needsEscape( String segment, int index, char c )
	{
		return needsEncoding( c ) || isInvalidOnWindows( c ) || needsEscapeAt( segment, index, c );
	}

	/**
	 * Escapes that depend on position: a '.' that starts or ends the segment or comes before
	 * another '.', an '@' before '{', and the '.' of a trailing ".lock", so "main.lock" becomes
	 * "main%2Elock".
	 */
	private static boolean needsEscapeAt( String segment, int index, char c )
	{
		if( c == '.' && index == 0 )
		{
			return true;
		}
		if( c == '.' && index == segment.length() - 1 )
		{
			return true;
		}

		if( c == '.' && isNextChar( segment, index, '.' ) )
		{
			return true;
		}
		if( c == '@' && isNextChar( segment, index, '{' ) )
		{
			return true;
		}

		if( segment.endsWith( ".lock" ) &&
				index == segment.length() - ".lock".length() )
		{
			return true;
		}

		return false;
	}

	/**
	 * Adds the characters that isValidFileNameChar forbids, but only when
	 * GitSvnRepository.isWindows() returns true.
	 */
	private static boolean isInvalidOnWindows( char c )
	{
		if( GitSvnRepository.isWindows() )
			return !isValidFileNameChar( c );
		return false;
	}

	private static boolean isNextChar( String segment, int index, char doubleDotChar )
	{
		return index + 1 < segment.length() && segment.charAt( index + 1 ) == doubleDotChar;
	}

	/**
	 * '%' and '+' are escaped so that decodeSegmentChars does not later read them as an escape or
	 * a space.
	 */
	protected static boolean needsEncoding( char c )
	{
		return !isSafeChar( c ) || c == ';' || c == '%' || c == '+' || c == 127;
	}

	/**
	 * Rejects non-ASCII characters, control characters and space, and also ~ ^ : \ ? [ *.
	 */
	private static boolean isSafeChar( char c )
	{
		if( !isAscii( c ) )
			return false;
		if( c >= 0 && c <= ' ' || c == '~' || c == '^' || c == ':' || c == '\\' || c == '?' || c == '[' ||
				c == '*' )
			return false;
		return true;
	}

	private static boolean isValidFileNameChar( char c )
	{
		return c != '\\'
				&& c != ':'
				&& c != '*'
				&& c != '?'
				&& c != '"'
				&& c != '<'
				&& c != '>'
				&& c != '|'
				&& c != '`';
	}

	protected static boolean isNotWildcardOrDot( char c )
	{
		return c != '*' &&
				c != '.';
	}

	/**
	 * Only '*' and '.' reach this from encodeSegmentChars; any other character comes back
	 * unchanged.
	 */
	protected static String escapeChar( char c )
	{
		switch( c )
		{
			case '*':
				return "%2A";
			case '.':
				return "%2E";
		}
		return String.valueOf( c );
	}

	// The helpers above under the names the fetch engine (fetch.RepositoryFetcher) calls.

	/**
	 * The prefixes of path from the given segment on, as segmentsFrom yields them, in a list.
	 */
	@NotNull
	public static List<String> getParents( @NotNull String path, int segments, boolean includeSelf )
	{
		// "a/b/c" with 1 and includeSelf gives [a, a/b, a/b/c].
		final List<String> parents = new ArrayList<String>();
		for( String parent : segmentsFrom( path, segments, includeSelf ) )
			parents.add( parent );
		return parents;
	}

	public static boolean isInside( @NotNull String path, @NotNull String ancestor, boolean excludeSame )
	{
		return isAncestorPath( path, ancestor, excludeSame );
	}

	public static int getSegmentCount( @Nullable String path )
	{
		return countSegments( path );
	}

	@NotNull
	public static String getParentPath( @NotNull String path )
	{
		return getParent( path );
	}
}
