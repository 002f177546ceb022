/*
 * Checks the XML helpers and the RFC2104 URL signer with JUnit 4 assertions. The parser tests run
 * against one fixed participants document, and the signer tests sign a URL and then tamper with it
 * in several ways.
 */
package com.syrera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.syrera.util.security.RFC2104;
import com.syrera.util.xml.ParserXML;
import com.syrera.util.xml.XMLParseError;

import org.junit.Test;

public class RulesTest {
    /**
     * The first participant nests another element named participant, bob's userid is padded with
     * spaces, and data is empty; these cover nesting, trimming and the empty case.
     */
    private static final String XML = "<participants> <participant id=\"PA-1\"><userid>alice</userid><participant id='inner'/></participant>"
            + "<participant id=\"PA-2\"><userid> bob </userid><data/></participant></participants>";

    @Test
    public void findsWholeElementsByExactName() throws Exception {
        // The match must run to the outer end tag, past the nested self-closing participant.
        assertEquals("<participant id=\"PA-1\"><userid>alice</userid><participant id='inner'/></participant>", ParserXML.extractElement("participant", XML));
        // next is the index just past the first participant, where the search for the second one
        // begins.
        int next = ParserXML.skipElement("participant", XML, 0);
        assertEquals("PA-2", ParserXML.extractAttributeM("id", ParserXML.extractElementM("participant", XML, next)));
        assertEquals(XML.length() - "</participants>".length(), ParserXML.skipElement("participant", XML, next));
        // Starting at the last character, with no participant left, the expected result is the
        // string's length.
        assertEquals(XML.length(), ParserXML.skipElement("participant", XML, XML.length() - 1));
        // part must not match participant or participants.
        assertNull(ParserXML.extractElement("part", XML));
        // The M variants throw XMLParseError where the plain ones give null.
        assertThrows(XMLParseError.class, () -> ParserXML.extractElementM("case", XML));
        assertThrows(XMLParseError.class, () -> ParserXML.extractAttributeM("name", XML));
    }

    @Test
    public void extractsTrimmedTextOfElements() throws Exception {
        assertEquals("bob", ParserXML.extractPCData(ParserXML.extractElement("userid", XML, ParserXML.skipElement("participant", XML, 0))));
        // A self-closing element gives null, but an open and close pair gives an empty string.
        assertNull(ParserXML.extractPCData(ParserXML.extractElement("data", XML)));
        assertEquals("", ParserXML.extractPCData("<data></data>"));
        assertEquals("<userid>alice</userid>", ParserXML.extractPCData("<p><userid>alice</userid> </p>"));
        assertNull(ParserXML.extractPCData(null));
        assertThrows(XMLParseError.class, () -> ParserXML.extractPCDataM(null));
    }

    @Test
    public void acceptsOnlyUrlsSignedWithTheKey() {
        RFC2104 signer = new RFC2104("case-1-secret");
        String url = signer.macURL("http://localhost/notify/form.jsp?workitem=1:A_1&user_id=bob");
        // The same key given as a String or as bytes must produce the same MAC.
        assertTrue(new RFC2104("case-1-secret".getBytes()).isValidURL(url));
        assertFalse(signer.isValidURL(url.replace("bob", "eve")));
        assertFalse(signer.isValidURL(url.replaceFirst("MAC=.*", "MAC=" + signer.mac("other"))));
        assertFalse(new RFC2104("other").isValidURL(url));
        // A parameter appended after the MAC must invalidate the URL.
        assertFalse(signer.isValidURL(url + "&READONLY=true"));
        assertTrue(signer.isValidURL(signer.macURL("http://localhost/rss")));
    }
}
