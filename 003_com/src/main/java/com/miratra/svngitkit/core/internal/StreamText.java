/*
 * Computes the checksum of a stream's content by reading it to the end through
 * SVNChecksumInputStream. It then either rewinds the stream or, for other streams, digests a
 * repository blob instead.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.error.GitKitException2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.internal.wc.admin.SVNChecksumInputStream;

public class StreamText
{
    @SneakyThrows
    public static String digestStream( InputStream stream, boolean reset )
    {
        SVNChecksumInputStream digest = new SVNChecksumInputStream( stream, null );
        if (reset) {
            // Rewinding needs mark support. reset returns to the last mark, which for a
            // ByteArrayInputStream is its start unless mark was called.
            Log.assertTrue( stream.markSupported() );
        }
        try
        {
            while( digest.read() != -1 )  ;
        }
        catch( IOException e )
        {
            throw GitKitException2.wrap( e );
        }

        String result = digest.getDigest();
        if (reset) {
            try {
                stream.reset();
            } catch (IOException e) {
                throw GitKitException2.wrap(e);
            }
        }
        Log.assertNotNull( result, "Md5 is not supported" );
        return result;
    }

    public static String digestOf( GitContext context, CommitId commitId )
    {
        return digestStream( context.openBlob( commitId ), false );
    }

    public static String digestOf( GitContext context, CommitId commitId, InputStream stream )
    {
        // An in-memory stream is digested and rewound so the caller can still read it. Any other
        // stream is left unread, and the blob for commitId is digested instead.
        return stream instanceof ByteArrayInputStream ? digestStream(stream, true) : digestOf(context, commitId);
    }
}
