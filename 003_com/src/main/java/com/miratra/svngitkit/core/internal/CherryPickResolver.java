/*
 * Finds the Subversion merge info that a Git commit carries for cherry-picks, and writes such
 * merge info back into commit messages. The merge info is kept in a message header named by
 * SECTION_NAME as a single line of path:revisions pairs joined by ';', with each path passed
 * through PathUtils encoding. encodeRecord and decodeText convert between that line and MergeInfo
 * text. When a message has no such header, the svn binding parsed from the message becomes
 * single-revision merge info for the matching remote branch. resolve and findCommit return EMPTY
 * when the object resolver or commit handler already holds an entry for the commit.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.error.PatternException;

import org.eclipse.jgit.revwalk.RevCommit;

public class CherryPickResolver implements CommitRevisionMapper, CommitLookup
{
    private static final String SECTION_NAME = "git-svn-cherry-pick";
    private static final String SEPARATOR = ";";

    /**
     * A missing header gives EMPTY: decodeText returns null for it, and OptionalValue.of maps null
     * to EMPTY.
     */
    public static OptionalValue parseRecord( String message )
    {
        String text = getHeaderValue( message );
        return fromText(text);
    }

    public static MessageHeader newConfig()
    {
        return new MessageHeader( SECTION_NAME );
    }

    public static String lookup( String message, MessageHeader config )
    {
        return config.removeValue( message );
    }

    /**
     * An EMPTY value makes encodeRecord return null, and writeRecord then receives that null as
     * the value.
     */
    public static String appendRecord( OptionalValue di, String message )
    {
        String text = encodeRecord( di );
        return writeRecord( message, text );
    }

    private final GitContext context;

    public CherryPickResolver( GitContext context )
    {
        this.context = context;
    }

    @Override
    public OptionalValue resolve( CommitId commitId )
    {
        RevCommit gc = context.parseCommit( commitId );

        // A commit that already has a binding in the object resolver yields no merge info, even
        // when its message carries a header.
        if( isAlreadyPicked( commitId ) )
        {
            return OptionalValue.EMPTY;
        }

        return fromMessage( gc.getFullMessage() );
    }

    private boolean isAlreadyPicked( CommitId id )
    {
        return context.getObjectResolver().findBinding( id ) != null;
    }

    private OptionalValue fromMessage( String message )
    {
        // The header takes priority; the message is parsed as an svn binding only when no header
        // is found.
        String recordedValue = getHeaderValue( message );
        if( recordedValue != null )
        {
            return fromText( recordedValue );
        }

        return fromSerialized( message );
    }

    private static OptionalValue fromText( String text )
    {
        return OptionalValue.of(decodeText( text ));
    }

    private OptionalValue fromSerialized( String serialized )
    {
        RepoBinding binding;
        try
        {
            // A message that does not match the pattern of RefNameMapper.DEFAULT gives EMPTY
            // instead of an error.
            binding = RefNameMapper.DEFAULT.parseMessage( serialized );
        }
        catch( PatternException e )
        {
            return OptionalValue.EMPTY;
        }

        return OptionalValue.of(resolveSource( binding ));
    }

    private MergeInfo resolveSource( RepoBinding binding )
    {
        CommitBranchPair commitBranchPair = context.findRemoteFor(binding);
        // When no remote matches the binding, the null returned here becomes EMPTY through
        // OptionalValue.of.
        if (commitBranchPair == null) return null;
        RepositoryConfig config = commitBranchPair.getCommit();
        SvnSession session = context.createRemoteSession(config);

        long rev = binding.getRevision();
        // The merge info is rooted at the remote session's root and holds one entry: the branch
        // name with only the binding's revision.
        MergeInfoBuilder2 builder = new MergeInfoBuilder2(session.getRoot());
        builder.addRevision(commitBranchPair.getBranch().getName(), rev);
        return builder.build();
    }

    private static String getHeaderValue( String message )
    {
        return newConfig().getValue( message );
    }

    private static String writeRecord( String message, String recordedValue )
    {
        return newConfig().setValue( message, recordedValue );
    }

    private static MergeInfo decodeText( String recordedValue )
    {
        if (recordedValue == null) return null;
        // String.split drops trailing empty strings, so the array is empty only when the text is
        // nothing but separators, such as ";;". An empty text gives one empty pair instead.
        String[] pathRevisionPairs = recordedValue.split( SEPARATOR );
        if( pathRevisionPairs.length == 0 )
        {
            return null;
        }
        StringBuilder buffer = new StringBuilder();
        for( String pathRevisionPair : pathRevisionPairs )
        {
            // Each pair becomes one line of merge info text. If a path fails to decode, the pair
            // adds nothing, but its newline is still appended.
            appendEncodedLine( pathRevisionPair, buffer );
            buffer.append( '\n' );
        }
        // Removes the final newline. At least one pair has been processed, so the buffer is not
        // empty here.
        buffer.deleteCharAt( buffer.length() - "\n".length() );
        return MergeInfo.parse( buffer.toString() );
    }

    private static String encodeRecord( OptionalValue mergedCommits )
    {
        MergeInfo mergeInfo = mergedCommits.getValue();
        if (mergeInfo == null) return null;
        String result = mergeInfo.formatMergeInfo();

        // Example: the lines /trunk:3-5 and /b:7 become "/E(trunk):3-5;/E(b):7", where E is
        // PathUtils.encodePath.
        String[] strings = result.trim().split( "\n" );
        if( strings.length == 0 )
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for( String string : strings )
        {
            appendDecodedLine( sb, string );
            sb.append( SEPARATOR );
        }
        // Removes the separator added after the last line.
        sb.deleteCharAt( sb.length() - 1 );
        return sb.toString();
    }

    private static StringBuilder appendEncodedLine( String pathRevisionPair, StringBuilder appendTo )
    {
        // The last colon splits the path from the revisions, so "/a:b:3" gives the path "/a:b" and
        // the suffix ":3". A pair with no colon is decoded whole and has no revision part.
        int ind = pathRevisionPair.lastIndexOf( ":" );
        try
        {
            if( ind >= 0 )
            {
                String encodedPath = pathRevisionPair.substring( 0, ind );
                String revisionSuffix = pathRevisionPair.substring( ind );

                // The leading slash is stripped before decoding, and a single '/' is put back in
                // front of the decoded path.
                String decodedPath = PathUtils.stripLeadingSlash( encodedPath );
                String encodedURL = PathUtils.decodePath( decodedPath );
                appendTo.append( '/' ).append( encodedURL ).append( revisionSuffix );
            }
            else
            {
                String decodedPath = PathUtils.decodePath( pathRevisionPair );
                appendTo.append( decodedPath );
            }
        }
        catch( PatternException e )
        {
            // leave string unchanged
        }
        return appendTo;
    }

    private static StringBuilder appendDecodedLine( StringBuilder appendTo, String pathRevisionPair )
    {
        // Mirrors appendEncodedLine, except that the path part is encoded rather than decoded. The
        // revision suffix, colon included, is copied unchanged.
        int ind = pathRevisionPair.lastIndexOf( ":" );
        if( ind >= 0 )
        {
            String encodedPath = pathRevisionPair.substring( 0, ind );
            String revisionSuffix = pathRevisionPair.substring( ind );
            String decodedURL = PathUtils.stripLeadingSlash( encodedPath );
            String encodedURL = PathUtils.encodePath( decodedURL );
            appendTo.append( '/' ).append( encodedURL ).append( revisionSuffix );
        }
        else
        {
            String decodedPath = PathUtils.encodePath( pathRevisionPair );
            appendTo.append( decodedPath );
        }
        return appendTo;
    }

    /**
     * The same lookup for a repository opened as a GitSvnRepository: commits the metadata store
     * knows give EMPTY, else the header or the svn binding parsed from the message gives the
     * merge info.
     */
    private GitSvnRepository repository;

    public CherryPickResolver( GitSvnRepository repository )
    {
        // Leaves context null; findCommit works only through the repository field.
        this( (GitContext) null );
        this.repository = repository;
    }

    public OptionalChange findCommit( com.miratra.svngitkit.core.fetch.CommitId commitId )
    {
        RevCommit commit = repository.getCommit( commitId );
        // A commit that the commit handler already has a ref for gives EMPTY.
        if( repository.getCommitHandler().findRef( commitId ) != null )
        {
            return OptionalChange.EMPTY;
        }
        String message = commit.getFullMessage();
        String recordedValue = getHeaderValue( message );
        if( recordedValue != null )
        {
            return OptionalChange.of( decodeText( recordedValue ) );
        }
        Metadata metadata;
        try
        {
            // NameMapper.NO_MAPPING reads the svn metadata from the message; a message that does
            // not match gives EMPTY.
            metadata = NameMapper.NO_MAPPING.parseName( message );
        }
        catch( PatternException e )
        {
            return OptionalChange.EMPTY;
        }
        PathEntry entry = repository.findPathEntry( metadata );
        if( entry == null )
        {
            return OptionalChange.EMPTY;
        }
        FetchState state = repository.getFetchState( entry.getSource() );
        // The merge info is rooted at the fetch state's relative root path. It holds only the
        // metadata's revision, under the svn pattern of the entry's target.
        MergeInfoBuilder builder = new MergeInfoBuilder( state.getRelativeRootPath() );
        builder.addRevision( entry.getTarget().getSvnPattern(), metadata.getRevision() );
        return OptionalChange.of( builder.build() );
    }
}
