/*
 * Resolves a servlet request to a UserLoginInfo, or sends a Basic challenge or a 403 and returns
 * null. getLoginInfo takes the username from the container, the decoded Authorization header or a
 * user_id parameter. It checks the password against a static cache, falls back to a Hibernate
 * lookup and the YawlUtils credential check, and may require RFC2104 URL validation. An AuthCount
 * cookie, written by sendAuthHeader and read by getAuthCount, limits retries before a 403.
 */
package com.syrera.applications.util;

import com.syrera.applications.data.DatabaseUtil;
import com.syrera.applications.data.UserLoginInfo;
import com.syrera.util.Config;
import com.syrera.util.cache.Cache;
import com.syrera.util.security.RFC2104;

import java.io.IOException;
import java.util.Base64;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * This class will retrieve the username and password information passed in via http auth
 */
public class HttpAuthUtils {
    /**
     * Shared across instances and keyed by username. Invalid users are cached too, and this class
     * removes an entry only when a supplied password no longer matches its SHA value.
     */
    private static Cache USER_CACHE = Cache.getCache("HttpAuthUtils_UserCache");
    private YawlUtils util;
    private String realm;
    
    public HttpAuthUtils(YawlUtils util, String realm) {
        this.util = util;
        this.realm = realm;
    }
    
    /**
     * Container authentication wins. Otherwise the result is the text before the first colon of
     * the Basic credentials, or null without a header or colon.
     */
    public String getUsername(HttpServletRequest request) {
        if (request.getRemoteUser() != null) {
            return request.getRemoteUser();
        }
        String usernamePassword = getBasicAuthUsernamePassword(request);
        if (usernamePassword != null) {
            int index = usernamePassword.indexOf(":");
            if (index > -1) {
                return usernamePassword.substring(0, index);
            }
        }
        return null;
    }
    
    /**
     * Decodes a Basic Authorization header to "user:password". Returns null when the header is
     * missing, is not Basic, decodes to two bytes or fewer, or names an unsupported charset.
     */
    private String getBasicAuthUsernamePassword(HttpServletRequest request) {
        String auth = request.getHeader("Authorization");
        
        if (auth != null && auth.toLowerCase().startsWith("basic ")) {
            Base64.Decoder decoder = Base64.getMimeDecoder();
            try {
                auth = auth.substring("basic ".length());
                byte[] raw = decoder.decode(auth);
                // The checks below index raw[0] to raw[2].
                if (raw.length <= 2) {
                    return null;
                }
                String encoding = null;
                if (raw[0] == (byte)0xff && raw[1] == (byte)0xfe || raw[0] == (byte)0xfe && raw[1] == (byte)0xff) {
                    encoding = "UTF-16";
                } else
                if (raw[0] == (byte)0xef && raw[1] == (byte)0Xbb && raw[2] == (byte)0Xbf) {
                    encoding = "UTF-8";
                } else {
                    int index;
                    // check to see this is UTF-16LE encoded
                    for (index = 2; index < raw.length - 2 && raw[index] != 0x3A && raw[index + 1] != 0x00; index++) ;
                    if (index == raw.length - 2) {
                        encoding = "UTF-16LE";
                    }

                    // check to see this is UTF-16BE encoded
                    if (encoding == null) {
                        for (index = 2; index < raw.length - 2 && raw[index] != 0x00 && raw[index + 1] != 0x3A; index++) ;
                        if (index == raw.length - 2) {
                            encoding = "UTF-16BE";
                        }
                    }
                }
                // Invalid UTF-8 decodes to replacement characters, so a failed byte round trip
                // switches to ISO-8859-1. For example, a trailing lone byte 0xE9 re-encodes as
                // three bytes, so the lengths differ and it decodes as é.
                if (encoding == null || "UTF-8".equals(encoding)) {
                    String text = new String(raw, "UTF-8");
                    byte[] reencoded = text.getBytes("UTF-8");
                    boolean diffrent = reencoded.length != raw.length;
                    if (!diffrent) {                    
                        for (int i = 0; i < raw.length && !diffrent; i++) {
                            diffrent |= raw[i] != reencoded[i];
                        }
                    }
                    if (diffrent) {
                        encoding = "ISO-8859-1";
                    } else {
                        encoding = "UTF-8";
                    }
                }
                return new String(raw, encoding);
            } catch (IOException ex) {
                return null;
            }
        } else {
            return null;
        }
        
    }

    public UserLoginInfo getLoginInfo(HttpServletRequest request, HttpServletResponse response, boolean requiredLoggedin, boolean authenticateURL)  throws IOException {
        return getLoginInfo(request, response, requiredLoggedin, authenticateURL, null);
    }

    /**
     * Returns the user or null; on null a 401 or 403 has already been sent. With authenticateURL,
     * noLoginRequired=true clears requiredLoggedin but the URL check still applies. In that mode,
     * only a caller-supplied rfc2104 lets a request without credentials continue to the user_id
     * path.
     */
    public UserLoginInfo getLoginInfo(HttpServletRequest request, HttpServletResponse response, boolean requiredLoggedin, boolean authenticateURL, RFC2104 rfc2104) throws IOException {
        if (authenticateURL && "true".equals(request.getParameter("noLoginRequired"))) {
            requiredLoggedin = false;
        }
        
        String username = getUsername(request);
        int count = getAuthCount(request);

        if (username == null && (requiredLoggedin || authenticateURL && rfc2104 == null)) {
            sendAuthHeader(response, realm, count);
            return null;
        }

        // user_id may name the user when no credentials were sent, but must match them otherwise.
        // A mismatch challenges with a realm naming the expected user and sets AuthCount to 1.
        String url_userid = request.getParameter("user_id");
        if (username == null) {
            username = url_userid;
        } else {
            if (url_userid != null && !url_userid.equals(username)) {
                sendAuthHeader(response, "Required username:" + url_userid + " for " + realm, 0);
                return null;
            }
        }
        
        if (username == null) {
            sendAuthHeader(response, realm, count);
            return null;
        }
        
        String password = getPassword(request);
        
        UserLoginInfo user = (UserLoginInfo) USER_CACHE.get(username);
        
        // A supplied password that no longer matches the cached SHA value evicts the entry so it
        // is rechecked. Without a password, the cached user is reused as it is.
        if (user != null && password != null) {
            if (!UserLoginInfo.encryptPassword(password).equals(user.getSha())) {
                USER_CACHE.remove(username);
                user = null;
            }
        }
        
        // On a miss, an unknown user with a password is created, checked, and saved only if valid.
        // A known user is rechecked with the supplied password, or with its stored SHA value in
        // plain-text mode when none was sent. It is saved only if updatePassword reports a change
        // and the check passed. Both are cached; an unknown user without a password stays null.
        if (user == null) {
            SessionFactory sessionFactory = DatabaseUtil.getSessionFactory();
            Session session = sessionFactory.openSession();
            Query query = session.createQuery("from com.syrera.applications.data.UserLoginInfo where username = :un");
            query.setString("un", username);
            user = (UserLoginInfo) query.uniqueResult();
            boolean PLAIN_TEXT = Config.getBoolean("HttpAuthUtils.plainText",false);
            if (user == null && password != null) {
                user = new UserLoginInfo(username, password);
                user.setValid(util.checkUsernamePassword(user.getUsername(), password, PLAIN_TEXT));
                if (user.isValid()) {
                    Transaction t = session.beginTransaction();
                    session.saveOrUpdate(user);                
                    t.commit();
                }
                USER_CACHE.put(username, user);
            } else if (user != null) {
                boolean changedPassword = false;
                if (password != null) {
                    changedPassword =  user.updatePassword(password);
                    user.setValid(util.checkUsernamePassword(user.getUsername(), password, PLAIN_TEXT));
                } else {
                    user.setValid(util.checkUsernamePassword(user.getUsername(), user.getSha(), true));
                }
                if (changedPassword && user.isValid()) {
                    Transaction t = session.beginTransaction();
                    session.saveOrUpdate(user);                
                    t.commit();
                }
                USER_CACHE .put(username, user);
            }
            session.close();
        }
        
        
        // Invalid credentials get a 403 at count 0 or above 3, and another challenge at counts 1
        // to 3. Someone mistyping repeatedly is challenged as AuthCount goes to 2, 3 and 4, and
        // the request carrying 4 gets the 403.
        if (user != null && !user.isValid()) {
            if (count == 0 || count > 3) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid Username/Password");
                return null;
            } else {
                user = null;
            }
        }
        
        if (user == null) {
            sendAuthHeader(response, realm, count);
            return null;
        }

        // Password-less access, such as through user_id or a container login, always needs an
        // RFC2104-valid URL. A missing RFC2104 fails that check.
        boolean needToValidateURL = authenticateURL || password == null;

        if (rfc2104 == null) {
            rfc2104 = user.getRfC2104();
        }
        if (needToValidateURL) {
            boolean urlValidated = rfc2104 != null && rfc2104.isValidURL(request.getRequestURL() + "?" + request.getQueryString());
            if (!urlValidated) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid URL");
                return null;
            }
        }

        return user;
    }
    
    /**
     * The last parsable AuthCount cookie wins. An unparsable value leaves the earlier result,
     * which is 0 if there is none.
     */
    private int getAuthCount(HttpServletRequest request) {
        Cookie [] cookies = request.getCookies();
        int count = 0;
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                if (cookies[i].getName().equals("AuthCount")) {
                    try {
                        count = Integer.parseInt(cookies[i].getValue());
                    } catch (NumberFormatException nfe) {
                    }
                }
            }            
        }
        return count;
    }
    
    /**
     * Stores count + 1 in the cookie, uses message as the realm and sends 401.
     */
    private void sendAuthHeader(HttpServletResponse response, String message, int count) throws IOException {
        Cookie counter = new Cookie("AuthCount", String.valueOf(1 + count));
        response.addCookie(counter);
        response.setHeader("WWW-Authenticate", "Basic realm=\"" + message + "\"");            
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);        
    }

    
    /**
     * Returns everything after the first colon, so a password may itself contain colons.
     */
    public String getPassword(HttpServletRequest request) {
        String usernamePassword = getBasicAuthUsernamePassword(request);
        if (usernamePassword != null) {
            int index = usernamePassword.indexOf(":");
            if (index > -1) {
                return usernamePassword.substring(index + 1);
            }
        }
        return null;
    }
}
