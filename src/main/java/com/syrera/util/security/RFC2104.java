package com.syrera.util.security;

import com.syrera.util.strings.StringUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC (RFC 2104) over SHA-1, used to sign and check URLs.
 */
public class RFC2104 {
    private final byte[] key;

    public RFC2104(byte[] key) {
        this.key = key;
    }

    public RFC2104(String key) {
        // The key's bytes use the platform's default charset, while mac encodes the text as UTF-8.
        this(key.getBytes());
    }

    // Lower-case hex of the HMAC of the text's UTF-8 bytes.
    public String mac(String text) {
        try {
            // A fresh Mac on each call, so one RFC2104 can be used by several threads.
            Mac hmac = Mac.getInstance("HmacSHA1");
            hmac.init(new SecretKeySpec(key, "HmacSHA1"));
            return StringUtils.toHex(hmac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public String macURL(String url) {
        // Uses "&" when the url has a query already. "/f?a=1" becomes "/f?a=1&MAC=" followed by
        // the hex of mac("/f?a=1").
        return url + (url.indexOf('?') > -1 ? "&MAC=" : "?MAC=") + mac(url);
    }

    // True when the url ends with a MAC parameter that signs all that stands before it.
    public boolean isValidURL(String url) {
        // The last MAC parameter counts, so any earlier "MAC=" is part of the signed text; index +
        // 5 skips "&MAC=" or "?MAC=".
        int index = Math.max(url.lastIndexOf("&MAC="), url.lastIndexOf("?MAC="));
        return index > -1 && mac(url.substring(0, index)).equals(url.substring(index + 5));
    }
}
