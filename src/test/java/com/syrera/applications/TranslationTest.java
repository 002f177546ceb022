package com.syrera.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrera.applications.util.Translator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;

// Translator's folder is the working directory, target/ in the tests.
public class TranslationTest {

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
        Files.writeString(Path.of("translations_en_to_sv.html"), table("Work item", "Arbetsuppgift"));
        Translator.load();
    }

    @Test
    public void translatesPageIntoAskedLanguage() throws Exception {
        assertTrue(TestApp.get("/default_customform.jsp?workitem=7&_lang=sv").contains("<h1>Arbetsuppgift</h1>"));
        assertTrue(TestApp.get("/default_customform.jsp?workitem=7&_lang=en").contains("<h1>Work item</h1>"));
        assertTrue(TestApp.get("/default_customform.jsp?workitem=7").contains("<h1>Work item</h1>"));
    }

    @Test
    public void findsPhraseWithFoldedSpacesAndKeepsOuterSpaces() {
        assertEquals(" Arbetsuppgift ", Translator.translate(" Work \n  item ", "en", "sv", false));
    }

    @Test
    public void learnsPhrasesOfPagesUntilTranslated() throws Exception {
        File nl = new File("translations_en_to_nl.html");
        TestApp.get("/default_customform.jsp?workitem=7&_lang=nl");
        TestApp.context.stop();
        try {
            String learned = Files.readString(nl.toPath());
            assertTrue(learned, learned.contains("<tr><td>\nResource status\n</td><td>\nResource status\n</td></tr>"));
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
            Translator.translate(text, "en", "da", true);
        }
        Translator.save();
        String learned = Files.readString(Path.of("translations_en_to_da.html"));
        assertTrue(learned.contains("Approve") && !learned.contains("11-12") && !learned.contains("a = b"));
    }

    @Test
    public void mainResavesTablesSorted() throws Exception {
        String unsorted = table("Zebra", "Zebra-de", "Apple", "Apfel");
        Files.writeString(Path.of("translations_en_to_de.html"), unsorted);
        Translator.main(new String[0]);
        String sorted = Files.readString(Path.of("translations_en_to_de.html"));
        assertTrue(sorted, sorted.indexOf("Apfel") > -1 && sorted.indexOf("Apfel") < sorted.indexOf("Zebra-de"));
        assertEquals(unsorted, Files.readString(Path.of("translations_en_to_de.bak")));
    }
}
