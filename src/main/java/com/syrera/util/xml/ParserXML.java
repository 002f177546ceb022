package com.syrera.util.xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String based XML helpers: elements are found by name and handed back as text.
 */
public class ParserXML {

    public static String extractElement(String name, String xml) throws XMLParseError {
        return extractElement(name, xml, 0);
    }

    // The first whole element called name that starts at or after index; null when there is none.
    public static String extractElement(String name, String xml, int index) throws XMLParseError {
        // "<" + name counts only when white space, '>' or '/' follows, so the name item does not
        // match <itemid>.
        int start = findTag("<" + name, xml, index);
        if (start < 0) {
            return null;
        }
        // The text runs from the start tag through the end tag.
        return xml.substring(start, endOf(name, xml, start));
    }

    public static String extractElementM(String name, String xml) throws XMLParseError {
        return extractElementM(name, xml, 0);
    }

    /**
     * Throws where extractElement returns null.
     */
    public static String extractElementM(String name, String xml, int index) throws XMLParseError {
        String element = extractElement(name, xml, index);
        if (element == null) {
            throw new XMLParseError("no element <" + name + "> in " + xml);
        }
        return element;
    }

    // The text between the start and end tag, trimmed; "" for <name></name>, null for <name/> (a field left unset).
    public static String extractPCData(String element) {
        if (element == null) {
            return null;
        }
        int open = element.indexOf('>');
        // The last "</", so nested elements stay inside the text.
        int close = element.lastIndexOf("</");
        // A '/' just before the first '>' marks a self-closing tag.
        if (open > 0 && element.charAt(open - 1) == '/') {
            return null;
        }
        // No '>', or no end tag after it, gives "".
        if (open < 1 || close < open) {
            return "";
        }
        return element.substring(open + 1, close).trim();
    }

    public static String extractPCDataM(String element) throws XMLParseError {
        if (element == null) {
            throw new XMLParseError("no element");
        }
        return extractPCData(element);
    }

    public static String extractAttributeM(String name, String element) throws XMLParseError {
        // Only the start tag, up to the first '>', is searched. Without any '>' nothing is
        // searched and the attribute is not found.
        String tag = element.substring(0, Math.max(element.indexOf('>'), 0));
        // White space must come before the name, so "id" does not match "itemid=". The value sits
        // in like quotes and is returned without unescaping.
        Matcher matcher = Pattern.compile("\\s" + Pattern.quote(name) + "\\s*=\\s*([\"'])(.*?)\\1", Pattern.DOTALL).matcher(tag);
        if (!matcher.find()) {
            throw new XMLParseError("no attribute " + name + " in " + tag);
        }
        return matcher.group(2);
    }

    // The index just past the first element called name at or after index.
    public static int skipElement(String name, String xml, int index) throws XMLParseError {
        int start = findTag("<" + name, xml, index);
        // With no such element, this is the end of xml.
        return start < 0 ? xml.length() : endOf(name, xml, start);
    }

    // Position of a tag that starts with prefix and is followed by white space, '>' or '/'.
    private static int findTag(String prefix, String xml, int index) {
        // Searching again from at + 1 goes past a rejected match, such as "<items" for the prefix
        // "<item".
        for (int at = xml.indexOf(prefix, index); at > -1; at = xml.indexOf(prefix, at + 1)) {
            int next = at + prefix.length();
            // A prefix at the very end of xml is not a tag.
            if (next < xml.length() && (Character.isWhitespace(xml.charAt(next)) || xml.charAt(next) == '>' || xml.charAt(next) == '/')) {
                return at;
            }
        }
        return -1;
    }

    // The index just past the end of the element that starts at start, nested elements of the same name counted.
    private static int endOf(String name, String xml, int start) throws XMLParseError {
        // Only tags of this name move depth: a start tag adds one, an end tag takes one, and a tag
        // closing in "/>" leaves it. A self-closing start therefore returns just past its own '>'.
        // For "<a><a/></a>" the depth goes 1, 1, 0, and 11 is returned.
        int depth = 0;
        int at = start;
        while (at > -1) {
            int close = xml.indexOf('>', at);
            if (close < 0) {
                break;
            }
            if (xml.startsWith("</", at)) {
                depth--;
            } else if (xml.charAt(close - 1) != '/') {
                depth++;
            }
            if (depth == 0) {
                return close + 1;
            }
            int open = findTag("<" + name, xml, close);
            int end = findTag("</" + name, xml, close);
            // Goes on at whichever comes first: the next start tag or the next end tag of this
            // name.
            at = open < 0 || end > -1 && end < open ? end : open;
        }
        // Reached when a '>' is missing or the tags run out before depth is back to zero.
        throw new XMLParseError("no end of <" + name + "> in " + xml.substring(start));
    }
}
