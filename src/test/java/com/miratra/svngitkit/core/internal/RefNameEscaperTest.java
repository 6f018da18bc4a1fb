package com.miratra.svngitkit.core.internal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.miratra.svngitkit.core.fetch.BranchName;
import com.miratra.svngitkit.core.fetch.Ref2;

/** Encoding of SVN branch names (spaces, reserved characters) into Git ref names and back. */
class RefNameEscaperTest {

    @Test
    void spaceBecomesTheEscapeAndALiteralEscapeIsPercentEncoded() {
        Ref2 ref = Ref2.fromName("refs/heads/my+branch x");
        BranchName encoded = RefNameEscaper.SPACE_ESCAPE.toPath(ref);
        // The space becomes "+", and the literal "+" becomes "%2B", so fromPath can restore the
        // original.
        assertEquals("refs/heads/my%2Bbranch+x", encoded.getName());
        assertEquals(ref, RefNameEscaper.SPACE_ESCAPE.fromPath(encoded));
    }

    @Test
    void charactersGitForbidsAtAPositionAreEncoded() throws Exception {
        RefNameEscaper underscore = RefNameEscaper.fromEscape("_");
        // With "_" as the escape, the space becomes "_". A leading dot, the first dot of "..", and
        // a literal "_" are percent-encoded.
        assertEquals("refs/heads/%2Ehidden/a%2E.b/x%5Fy_z", underscore.toPath(Ref2.fromName("refs/heads/.hidden/a..b/x_y z")).getName());
    }

    @Test
    void onlyKnownEscapesAreAccepted() {
        // "-" is not a known escape.
        assertThrows(Exception.class, () -> RefNameEscaper.fromEscape("-"));
    }

    @Test
    void namesThatDoNotSurviveTheRoundTripAreRejected() {
        RefNameEscaper.SPACE_ESCAPE.validatePath(BranchName.of("refs/heads/ok+name"));
        // "refs/heads/a%41" does not survive the round trip and is rejected.
        assertThrows(Exception.class, () -> RefNameEscaper.SPACE_ESCAPE.validatePath(BranchName.of("refs/heads/a%41")));
    }
}
