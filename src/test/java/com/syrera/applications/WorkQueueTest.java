/*
 * Exercises the work queue side of the application over HTTP: opening forms from the queue and
 * from signed mail links, finishing items, the per-user RSS feed with Basic authentication, links
 * into the resource service, and password retry limits. Before each test, the application is
 * started if needed and the YAWL data is reloaded, so items taken in one test are offered again in
 * the next.
 */
package com.syrera.applications;

import static com.syrera.applications.TestApp.body;
import static com.syrera.applications.TestApp.get;
import static com.syrera.applications.TestApp.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrera.applications.data.UserLoginInfo;
import com.syrera.util.security.RFC2104;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;

public class WorkQueueTest {
    private static final String FORM = "/notify/default_customform.jsp";

    @Before
    public void start() throws Exception {
        TestApp.start();
        TestApp.resetYawl();
    }

    // As NotifyDaemon signs a link to a work item's form.
    private String emailLink(String query) {
        // macURL appends a MAC over the whole url, query included, so anything added after signing
        // invalidates the link.
        return new RFC2104("case-1-secret").macURL(TestApp.url + FORM + "?workitem=1:Approve_Leave_3&user_id=bob" + query);
    }

    @Test
    public void opensFormFromWorkQueue() throws Exception {
        // With a handle and no MAC the form opens. A form parameter that is a local path is
        // followed, while an outside address is refused.
        String page = get(FORM + "?workitem=1:Approve_Leave_3&handle=H");
        assertTrue(page, page.contains("<td>1:Approve_Leave_3</td>") && page.contains("<form"));
        assertTrue(get(FORM + "?workitem=1:Approve_Leave_3&handle=H&form=/system/finished.jsp").contains("<h1>Finished</h1>"));
        assertTrue(get(FORM + "?workitem=1:Approve_Leave_3&handle=H&form=http://forms.example.org/leave.jsp").contains("invalid request"));
    }

    @Test
    public void opensFormFromEmailLink() throws Exception {
        // READONLY leaves the item offered; without it, opening the link starts the item.
        assertTrue(get(emailLink("&READONLY=true")).contains("<td>Offered</td>"));
        String page = get(emailLink(""));
        assertTrue(page, page.contains("<td>Executing</td>") && page.contains("<td>Started</td>"));
        // Appending 0 changes the MAC value itself, so it no longer matches.
        assertTrue(get(emailLink("") + "0").contains("invalid url"));
        String gone = new RFC2104("case-1-secret").macURL(TestApp.url + FORM + "?workitem=1:Gone_Task_9&user_id=bob");
        assertTrue(get(gone).contains("<h1>Task no longer available</h1>"));
        // an item in a case without an emailAuthToken: no link signed with a known key opens it
        assertTrue(get(new RFC2104("BLANK").macURL(TestApp.url + FORM + "?workitem=3:Audit_6&user_id=dave")).contains("invalid url"));
    }

    @Test
    public void finishes() throws Exception {
        HttpURLConnection post = request(FORM, null);
        post.setDoOutput(true);
        // A POST carrying only the work item completes it and shows the finished page.
        post.getOutputStream().write("workitem=1:Approve_Leave_3".getBytes());
        assertTrue(body(post).contains("<h1>Finished</h1>"));
        HttpURLConnection other = request("/notify/x", null);
        assertEquals(302, other.getResponseCode());
        // Any other path under /notify redirects to the same path at the application root.
        assertEquals(TestApp.url + "/x", other.getHeaderField("Location"));
        assertEquals(200, request("/notify/?action=notify", null).getResponseCode());
    }

    @Test
    public void feedsWorkQueueAndItemsNoLongerAvailable() throws Exception {
        HttpURLConnection anonymous = request("/rss", null);
        // A request without credentials gets 401 with a Basic challenge, and one with a wrong
        // password gets 403.
        assertEquals(401, anonymous.getResponseCode());
        assertTrue(anonymous.getHeaderField("WWW-Authenticate").startsWith("Basic"));
        assertEquals(403, request("/rss", "alice:wrong").getResponseCode());
        String feed = body(request("/rss", "alice:alice"));
        assertTrue(feed, feed.contains("<category>Available Work</category>") && feed.contains("Approve leave request"));
        assertFalse(feed.contains("No longer available"));

        // bob takes the item through the link of his own feed
        String bobs = body(request("/rss", "bob:bob"));
        // Takes the first item's link, with 6 skipping the <link> tag, and unescapes &amp; to get
        // a usable URL.
        String link = bobs.substring(bobs.indexOf("<link>", bobs.indexOf("<item>")) + 6, bobs.indexOf("</link>", bobs.indexOf("<item>"))).replace("&amp;", "&");
        assertTrue(get(link).contains("<td>Started</td>"));
        assertTrue(body(request("/rss", "bob:bob")).contains("<category>Work in Progress</category>"));

        feed = body(request("/rss", "alice:alice"));
        // Once bob has started the item, alice's feed lists it as no longer available with a link
        // to an explanation page; notAvailable=drop leaves such entries out.
        assertTrue(feed, feed.contains("<category>No longer available</category>") && feed.contains("/rss/no_longer_available.html?"));
        assertFalse(body(request("/rss?notAvailable=drop", "alice:alice")).contains("No longer available"));
    }

    @Test
    public void linksToResourceService() throws Exception {
        String feed = body(request("/rss", "dave:dave"));
        String link = feed.substring(feed.indexOf("<link>", feed.indexOf("<title>3:Archive_7")) + 6);
        link = link.substring(0, link.indexOf("</link>")).replace("&amp;", "&");
        HttpURLConnection connection = request(link, "dave:dave");
        assertEquals(302, connection.getResponseCode());
        String location = connection.getHeaderField("Location");
        // The redirect carries the user and the password in the encrypted form that
        // UserLoginInfo.encryptPassword produces.
        assertTrue(location, location.startsWith("http://localhost:8090/resourceService/faces/userWorkQueues.jsp?itemid=3:Archive_7&user_id=dave&password="
                + UserLoginInfo.encryptPassword("dave") + "&parent="));
        // The same link with one character appended is refused.
        assertEquals(403, request(link + "0", "dave:dave").getResponseCode());
        // An unsigned link action shows an error page.
        assertTrue(get("/rss?action=link&workitem=1").contains("<h1>Error</h1>"));
        String audit = feed.substring(feed.indexOf("<link>", feed.indexOf("<title>3:Audit_6")) + 6);
        assertTrue(get(audit.substring(0, audit.indexOf("</link>")).replace("&amp;", "&")).contains("<td>Started</td>"));
    }

    @Test
    public void decodesBasicHeaderAsUtf8OrLatin1() throws Exception {
        assertEquals(200, request("/rss", "carol:blåbär").getResponseCode());
        HttpURLConnection latin1 = request("/rss", null);
        // The same credentials encoded in ISO-8859-1 must also be accepted.
        latin1.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("carol:blåbär".getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals(200, latin1.getResponseCode());
    }

    @Test
    public void refusesWrongPasswordAfterThreeRetries() throws Exception {
        for (int count = 3; count <= 4; count++) {
            HttpURLConnection retry = request("/rss", "bob:wrong");
            retry.setRequestProperty("Cookie", "AuthCount=" + count);
            // AuthCount 3 still gets a Basic challenge, while AuthCount 4 is refused outright.
            assertEquals(count <= 3 ? 401 : 403, retry.getResponseCode());
        }
    }
}
