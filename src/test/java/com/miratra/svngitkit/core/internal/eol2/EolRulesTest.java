package com.miratra.svngitkit.core.internal.eol2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** svn:eol-style and svn:mime-type <-> .gitattributes "text"/"eol", as EolPropertyHandler looks them up. */
class EolRulesTest {

    private static final EolRules RULES = EolRules.getDefault();

    @Test
    void eolStyleWithoutBinaryMimeTypeBecomesTextAndEol() {
        // CRLF with no mime type gives text set and eol CRLF.
        EolRule rule = RULES.findByProperties(SvnEolStyle.fromString("CRLF"), MimeCategory.fromMimeType(null));
        assertEquals(TextAttribute.SET, rule.getTextAttribute());
        assertEquals(EolStyle.CRLF, rule.getEolAttribute());
    }

    @Test
    void binaryMimeTypeWinsOverEolStyle() {
        // A binary mime type overrides the LF eol style: text is unset and eol is undefined.
        EolRule rule = RULES.findByProperties(SvnEolStyle.fromString("LF"), MimeCategory.fromMimeType("application/pdf"));
        assertEquals(TextAttribute.UNSET, rule.getTextAttribute());
        assertEquals(EolStyle.UNDEF, rule.getEolAttribute());
    }

    @Test
    void eolStyleNamesAreCaseSensitive() {
        // Style names are case-sensitive. "lf" is unknown, while "native" is spelled in lower
        // case.
        assertEquals(SvnEolStyle.UNSET, SvnEolStyle.fromString("lf"));
        assertFalse(SvnEolStyle.isValidValue("lf"));
        assertTrue(SvnEolStyle.isValidValue("native"));
    }

    @Test
    void textAutoResolvesToNativeForSvnAndUnsetForBinaryContent() {
        EolRule rule = RULES.findByAttributes(TextAttribute.AUTO, EolStyle.UNDEF);
        // resolve(false) is for text content: native eol and no mime type. resolve(true) is for
        // binary content: no eol and a binary mime type.
        assertEquals(SvnEolStyle.NATIVE, rule.resolve(false).getSvnEolStyle());
        assertEquals(MimeCategory.UNSET, rule.resolve(false).getSvnMimeType());
        assertEquals(SvnEolStyle.UNSET, rule.resolve(true).getSvnEolStyle());
        assertEquals(MimeCategory.BINARY, rule.resolve(true).getSvnMimeType());
    }

    @Test
    void onlyPropertiesThatSurviveTheRoundTripAreConsistent() {
        assertTrue(RULES.isConsistent(SvnEolStyle.LF, MimeCategory.UNSET, false));
        // native with an explicit text mime type does not come back unchanged through the
        // attributes.
        assertFalse(RULES.isConsistent(SvnEolStyle.NATIVE, MimeCategory.TEXT, false));
    }
}
