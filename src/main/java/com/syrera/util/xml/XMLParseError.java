/*
 * Checked exception that ParserXML throws when an element, attribute or end tag is missing.
 */
package com.syrera.util.xml;

public class XMLParseError extends Exception {

    public XMLParseError(String message) {
        super(message);
    }
}
