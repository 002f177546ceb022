/*
 * Fetches pages and rewrites their links so they can be sent as mail. relinkPageAsEmailMessage
 * makes href, src and action values absolute and inserts a trailer. relinkContent then downloads
 * small images and points their img tags at content ids, whose data it collects in a map the
 * caller supplies.
 */
package com.syrera.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpUtils {
    /**
     * Group 3 captures the opening quote, and the backreference requires the same quote to close
     * the value, so single- and double-quoted values both match and keep their quotes.
     */
    private static final Pattern LINK = Pattern.compile("\\b(href|src|action)(\\s*=\\s*)([\"'])(.*?)\\3", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Works like LINK but only for img tags: group 1 keeps the text up to the equals sign, group 2
     * is the quote and group 3 the address.
     */
    private static final Pattern IMAGE = Pattern.compile("(<img\\b[^>]*?\\bsrc\\s*=\\s*)([\"'])(.*?)\\2", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    // GET of the url; the body as UTF-8 text.
    public static String loadPage(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // The page with each relative href, src and action made absolute and linkText placed before </body>.
    public static String relinkPageAsEmailMessage(String url, String page, String linkText, String base) throws MalformedURLException {
        // A non-null base takes precedence over the page url as the context that relative links
        // resolve against.
        URL context = new URL(base != null ? base : url);
        Matcher matcher = LINK.matcher(page);
        StringBuffer relinked = new StringBuffer();
        while (matcher.find()) {
            String link = absolute(context, matcher.group(4));
            matcher.appendReplacement(relinked, Matcher.quoteReplacement(matcher.group(1) + matcher.group(2) + matcher.group(3) + link + matcher.group(3)));
        }
        matcher.appendTail(relinked);
        // Case is ignored when searching for the last </body>. If there is none, linkText is
        // appended at the end.
        int body = relinked.toString().toLowerCase().lastIndexOf("</body>");
        return relinked.insert(body > -1 ? body : relinked.length(), linkText).toString();
    }

    // Each image of at most maxSize bytes is put into images as type_subtype_n and referred to as cid:type_subtype_n.
    public static String relinkContent(String url, String page, Map<String, byte[]> images, int maxSize) throws MalformedURLException {
        URL context = new URL(url);
        Matcher matcher = IMAGE.matcher(page);
        StringBuffer relinked = new StringBuffer();
        while (matcher.find()) {
            String src = absolute(context, matcher.group(3));
            try {
                URLConnection connection = new URL(src).openConnection();
                byte[] data;
                try (InputStream in = connection.getInputStream()) {
                    // Reading one byte beyond maxSize exposes oversized images: with maxSize 4096,
                    // a 5000-byte file yields 4097 bytes and stays a link.
                    data = in.readNBytes(maxSize + 1);
                }
                String type = connection.getContentType();
                if (data.length <= maxSize && type != null) {
                    // Ids count up from the map's current size, so the first PNG becomes
                    // cid:image_png_1. substring(4) drops the cid: prefix to form the map key.
                    src = "cid:" + type.split(";")[0].trim().replace('/', '_') + "_" + (images.size() + 1);
                    images.put(src.substring(4), data);
                }
            } catch (IOException ex) {
                // the image stays a link
            }
            matcher.appendReplacement(relinked, Matcher.quoteReplacement(matcher.group(1) + matcher.group(2) + src + matcher.group(2)));
        }
        matcher.appendTail(relinked);
        return relinked.toString();
    }

    /**
     * A link that cannot be resolved is returned unchanged.
     */
    private static String absolute(URL context, String link) {
        try {
            return new URL(context, link).toString();
        } catch (MalformedURLException ex) {
            return link;
        }
    }
}
