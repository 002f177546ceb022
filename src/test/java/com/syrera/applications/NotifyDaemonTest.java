/*
 * End-to-end tests of notification mail and of HttpUtils' relinking. The first test runs the
 * notify action against the YawlResourceService data and GreenMail, then checks who is mailed and
 * that the signed links open and start items. It also checks that a repeated run, and a run
 * without the send_log table, send no duplicates. The second test checks link and image rewriting
 * on files in a temporary folder.
 */
package com.syrera.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrera.util.http.HttpUtils;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class NotifyDaemonTest {

    @Test
    public void mailsEachNewItemOnceWithSignedLink() throws Exception {
        TestApp.start();
        TestApp.resetYawl();
        // The notify action runs on a freshly loaded YAWL data set. waitForIncomingEmail blocks
        // until four mails have arrived or 30 seconds have passed.
        assertEquals(200, TestApp.request("/notify/?action=notify", null).getResponseCode());
        assertTrue(TestApp.mail.waitForIncomingEmail(30000, 4));
        Map<String, MimeMessage> mails = new HashMap<>();
        for (MimeMessage message : TestApp.mail.getReceivedMessages()) {
            // Messages are keyed by their first recipient, so four keys from four mails means each
            // person got exactly one.
            mails.put(message.getAllRecipients()[0].toString(), message);
        }
        // carol's second item has a form outside this application (FORM_NAME_FILTER), dave's second no form: no mail for them;
        // dave's first is in a case without an emailAuthToken
        assertEquals(Set.of("alice@example.com", "bob@example.com", "carol@example.com", "dave@example.com"), mails.keySet());
        assertEquals("Notification of Leave Noted 2", mails.get("carol@example.com").getSubject());
        // alice's first item, whose case copies to a list that is no address, is not mailed, and stops none of the others
        assertEquals("Available Work Approve Leave 1", mails.get("alice@example.com").getSubject());
        for (String user : new String[] {"alice", "dave"}) {
            String body = (String) mails.get(user + "@example.com").getContent();
            // The link is the first href after the continue_link marker, and adding 6 skips the
            // characters href=".
            int link = body.indexOf("href=\"", body.indexOf("continue_link")) + 6;
            String page = TestApp.get(body.substring(link, body.indexOf('"', link)));
            assertTrue(page, page.contains("<td>Started</td>"));
        }

        TestApp.request("/notify/?action=notify", null).getResponseCode();
        // This is a fixed wait, because no further mail should arrive; the count must still be
        // four afterwards.
        Thread.sleep(6000);
        assertEquals(4, TestApp.mail.getReceivedMessages().length);

        // without the send log's table, the items mailed are known from memory, and an item enabled anew is mailed
        try (Connection db = DriverManager.getConnection("jdbc:h2:mem:workqueue", "sa", "")) {
            // This is the same in-memory H2 database the application uses, kept alive by
            // DB_CLOSE_DELAY=-1 in TestApp.
            db.createStatement().execute("ALTER TABLE send_log RENAME TO send_log_gone");
            try {
                // Changing uniqueid 001 to 011 gives the data an item that was not offered before,
                // and exactly two more mails are expected.
                TestApp.resetYawl("<uniqueid>001</uniqueid>", "<uniqueid>011</uniqueid>");
                TestApp.request("/notify/?action=notify", null).getResponseCode();
                assertTrue(TestApp.mail.waitForIncomingEmail(30000, 6));
                Thread.sleep(3000);
                assertEquals(6, TestApp.mail.getReceivedMessages().length);
            } finally {
                // The table is restored in the finally block so that later tests find it.
                db.createStatement().execute("ALTER TABLE send_log_gone RENAME TO send_log");
            }
        }
    }

    @Test
    public void relinksPageForMailReader() throws Exception {
        File folder = Files.createTempDirectory("page").toFile();
        Files.write(new File(folder, "logo.png").toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        Files.write(new File(folder, "photo.png").toPath(), new byte[5000]);
        // A file: URL ending in a slash, so relative names resolve inside the folder.
        String base = folder.toURI().toURL().toString();
        String page = HttpUtils.relinkPageAsEmailMessage(base + "form.jsp?workitem=1", "<html><body><a href=\"finished.jsp\">Done</a>"
                + "<img src=\"logo.png\"><img src='photo.png'></body></html>", "<div>continue</div>", null);
        assertEquals("<html><body><a href=\"" + base + "finished.jsp\">Done</a><img src=\"" + base + "logo.png\"><img src='" + base
                + "photo.png'><div>continue</div></body></html>", page);
        Map<String, byte[]> images = new HashMap<>();
        // With a 4096-byte limit only the 4-byte logo is embedded, while the 5000-byte photo keeps
        // its absolute link.
        page = HttpUtils.relinkContent(base + "form.jsp", page, images, 4096);
        assertEquals(Set.of("image_png_1"), images.keySet());
        assertTrue(page, page.contains("<img src=\"cid:image_png_1\"><img src='" + base + "photo.png'>"));
    }
}
