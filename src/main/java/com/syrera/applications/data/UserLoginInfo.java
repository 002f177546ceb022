/*
 * Holds one user's login credentials: three hashes derived from the plaintext password, a random
 * MAC key, the time of the last change and a validity flag. updatePassword is the one place the
 * hashes and MAC key are set together, and a new key is issued only when a hash actually changes.
 * Identity is the username alone.
 */
package com.syrera.applications.data;

import com.syrera.util.security.RFC2104;
import com.syrera.util.security.RandomNumber;
import com.syrera.util.strings.StringUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Random;

public class UserLoginInfo {
    /**
     * Shared by all instances to generate the random bytes behind each MAC key.
     */
    private static Random random = new RandomNumber();
    private String username;
    private String macKey;
    private String sha;
    private String md5;
    private String digest;
    private Date updatedTimestamp;
    /**
     * Every constructor starts this at false; only setValid changes it.
     */
    private boolean valid;

    public UserLoginInfo() {
        updatedTimestamp = new Date();
        valid = false;
    }

    public UserLoginInfo(String username) {
        this.username = username;
        updatedTimestamp = new Date();
        valid = false;
    }

    /**
     * Because md5, digest and sha all start null, updatePassword always sees a change here, so
     * this constructor always produces hashes, a MAC key and a timestamp.
     */
    public UserLoginInfo(String username, String plainTextPassword) {
        this.username = username;
        this.updatePassword(plainTextPassword);
        valid = false;
    }

    // Base64-encoded SHA hash of the password; null if SHA is unavailable.
    public static String encryptPassword(String plainTextPassword) {
        MessageDigest shaDigest;
        String ans;
        try {
            shaDigest = MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            return null;
        }
        try {
            ans = StringUtils.toBase64(shaDigest.digest(plainTextPassword.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException ex) {
            // Falls back to the platform default charset, so the hash can differ from the UTF-8
            // form for non-ASCII passwords.
            ans = StringUtils.toBase64(shaDigest.digest(plainTextPassword.getBytes()));
            ex.printStackTrace();
        }
        return ans;
    }

    // Recomputes all stored hashes and, if any changed, issues a new MAC key.
    public boolean updatePassword(String plainTextPassword) {
        String newMd5 = StringUtils.md5(plainTextPassword);
        // username:realm:password hash as used for HTTP digest authentication
        String newDigest = StringUtils.md5(username + ":" + "Work Queue" + ":" + plainTextPassword);
        String newSha = encryptPassword(plainTextPassword);
        // Comparison short-circuits left to right; newX.equals(null) is false, so any unset stored
        // hash counts as a change.
        boolean diffrent = (!newMd5.equals(md5) || !newDigest.equals(digest) || !newSha.equals(sha));
        if (diffrent) {
            this.setMd5(newMd5);
            this.setDigest(newDigest);
            this.setSha(newSha);
            // Generates 20 random bytes and stores them hex-encoded as the new MAC key, which
            // invalidates anything keyed with the old one.
            byte[] buffer = new byte[20];
            random.nextBytes(buffer);
            this.setMacKey(StringUtils.toHex(buffer));
            setUpdatedTimestamp(new Date());
        }
        // Returns true only when a hash changed and the key and timestamp were replaced; calling
        // again with the same password returns false and leaves them untouched.
        return diffrent;
    }

    /**
     * Hashes by username only, giving 0 when it is null, to stay consistent with equals.
     */
    @Override
    public int hashCode() {
        int ans = 0;
        if (username != null) {
            ans = username.hashCode();
        }
        return ans;
    }

    @Override
    public boolean equals(Object other) {
        // A record with a null username never equals anything, not even itself.
        if (other instanceof UserLoginInfo && this.username != null) {
            return this.username.equals(((UserLoginInfo) other).getUsername());
        }
        return false;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setMacKey(String macKey) {
        this.macKey = macKey;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public void setUpdatedTimestamp(Date updatedTimestamp) {
        this.updatedTimestamp = updatedTimestamp;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getUsername() {
        return username;
    }

    public String getMacKey() {
        return macKey;
    }

    public String getSha() {
        return sha;
    }

    public String getMd5() {
        return md5;
    }

    public String getDigest() {
        return digest;
    }

    public Date getUpdatedTimestamp() {
        return updatedTimestamp;
    }

    public boolean isValid() {
        return this.valid;
    }

    /**
     * Builds a fresh RFC2104 object from the current MAC key on every call, so it reflects the key
     * after any password update.
     */
    public RFC2104 getRfC2104() {
        return new RFC2104(this.getMacKey());
    }


}
