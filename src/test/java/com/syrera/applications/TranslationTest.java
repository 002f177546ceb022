/*
 * Tests Translator and TranslateResponse, both through pages of the running application and
 * through direct calls. Before each test, an English to Swedish table with one phrase is written
 * to the working directory and loaded. Other tests write, learn into and re-sort tables for other
 * language pairs, using the HTML table format that table() builds.
 */
package com.syrera.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrera.applications.util.TranslateResponse;
import com.syrera.applications.util.Translator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;

// Translator's folder is the working directory, target/ in the tests.
public class TranslationTest {

    /**
     * Arguments alternate phrase and translation; each pair becomes one row after a header row of
     * th cells.
     */
    private static String table(String... phrasesAndTranslations) {
        StringBuilder table = new StringBuilder("<html><body><table><tr><th>Phrase</th><th>Translation</th></tr>\n");
        for (int i = 0; i < phrasesAndTranslations.length; i += 2) {
            table.append("<tr><td>").append(phrasesAndTranslations[i]).append("</td><td>").append(phrasesAndTranslations[i + 1]).append("</td></tr>\n");
        }
        return table.append("</table></body></html>\n").toString();
    }

    @Before
    public void start() throws Exception {
        TestApp.start();
        // The Swedish table is rewritten before every test, so earlier changes to it never carry
        // over.
        Files.writeString(Path.of("translations_en_to_sv.html"), table("Work item", "Arbetsuppgift"));
        Translator.load();
    }

    @Test
    public void translatesPageIntoAskedLanguage() throws Exception {
        assertTrue(TestApp.get("/default_customform.jsp?workitem=7&_lang=sv").contains("<h1>Arbetsuppgift</h1>"));
        assertTrue(TestApp.get("/default_customform.jsp?workitem=7&_lang=en").contains("<h1>Work item</h1>"));
        // Without _lang, the page stays in English.
        assertTrue(TestApp.get("/default_customform.jsp?workitem=7").contains("<h1>Work item</h1>"));
    }

    @Test
    public void findsPhraseWithFoldedSpacesAndKeepsOuterSpaces() {
        // Inner runs of white space fold together to match the stored phrase, and the leading and
        // trailing spaces come back around the translation.
        assertEquals(" Arbetsuppgift ", Translator.translate(" Work \n  item ", "en", "sv", false));
    }

    @Test
    public void learnsPhrasesOfPagesUntilTranslated() throws Exception {
        File nl = new File("translations_en_to_nl.html");
        TestApp.get("/default_customform.jsp?workitem=7&_lang=nl");
        // The learned phrases are expected on disk once the context has stopped. The finally block
        // restarts the context for the other tests.
        TestApp.context.stop();
        try {
            String learned = Files.readString(nl.toPath());
            assertTrue(learned, learned.contains("<tr><td>\nResource status\n</td><td>\nResource status\n</td></tr>"));
            // Filling in a translation for the learned row and reloading shows that the row is
            // then used.
            Files.writeString(nl.toPath(), learned.replace("</td><td>\nResource status\n", "</td><td>\nBronstatus\n"));
            Translator.load();
            assertEquals("Bronstatus", Translator.translate("Resource status", "en", "nl", false));
        } finally {
            TestApp.context.start();
        }
    }

    @Test
    public void learnsNoNumbersOrMarkup() throws Exception {
        for (String text : new String[] {"Approve", "11-12", "a = b"}) {
            // With the last argument true, only Approve is expected in the saved table; the number
            // range and the text with an equals sign are not.
            Translator.translate(text, "en", "da", true);
        }
        Translator.save();
        String learned = Files.readString(Path.of("translations_en_to_da.html"));
        assertTrue(learned.contains("Approve") && !learned.contains("11-12") && !learned.contains("a = b"));
    }

    @Test
    public void learnsEveryPhraseOfPagesTranslatedAtOnce() throws Exception {
        Thread[] pages = new Thread[4];
        for (int t = 0; t < pages.length; t++) {
            String page = "Page " + t;
            pages[t] = new Thread(() -> {
                for (int row = 0; row < 20000; row++) {
                    Translator.translate(page + " row " + row, "en", "fi", true);
                }
            });
            pages[t].start();
        }
        for (Thread page : pages) {
            page.join();
        }
        Translator.save();
        // Four threads times 20000 distinct rows give 80000 rows. Splitting on <tr><td> counts
        // only data rows, because the header row begins with <tr><th>.
        assertEquals(80000, Files.readString(Path.of("translations_en_to_fi.html")).split("<tr><td>").length - 1);
    }

    @Test
    public void keepsTextOfEachWriterOfAPage() throws Exception {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) {
                page.write(b);
            }
        };
        // getWriter is called twice, and both prints must reach the stream once
        // flushOutputStreamOrWriter has run.
        TranslateResponse response = new TranslateResponse(proxy(HttpServletRequest.class, null), proxy(HttpServletResponse.class, out), false, "en");
        response.getWriter().print("<p>Work ");
        response.getWriter().print("item</p>");
        response.flushOutputStreamOrWriter();
        assertEquals("<p>Work item</p>", page.toString("UTF-8"));
    }

    // A request or response that has only the given output stream.
    private static <T> T proxy(Class<T> type, ServletOutputStream out) {
        // Every method other than getOutputStream answers null, so only methods with object
        // results can be called on the proxy; a primitive result would fail to unbox.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> "getOutputStream".equals(method.getName()) ? out : null));
    }

    @Test
    public void mainResavesTablesSorted() throws Exception {
        String unsorted = table("Zebra", "Zebra-de", "Apple", "Apfel");
        Files.writeString(Path.of("translations_en_to_de.html"), unsorted);
        // After main runs, Apple's row must come before Zebra's, and translations_en_to_de.bak
        // must hold the unsorted text.
        Translator.main(new String[0]);
        String sorted = Files.readString(Path.of("translations_en_to_de.html"));
        assertTrue(sorted, sorted.indexOf("Apfel") > -1 && sorted.indexOf("Apfel") < sorted.indexOf("Zebra-de"));
        assertEquals(unsorted, Files.readString(Path.of("translations_en_to_de.bak")));
    }
}
