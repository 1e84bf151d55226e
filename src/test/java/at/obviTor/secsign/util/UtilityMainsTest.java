/*
 * Runs three developer mains in the working directory: StyleTransform.main must write out.html
 * with an error table, ParseStylesheet must resolve xsl:include chains and refuse a file included
 * twice, and Splash.main must show its window and close it by itself. Files the tests write there
 * are deleted in finally blocks, also on failure.
 */
package at.obviTor.secsign.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.obviTor.TestClient;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

/** The developer mains of at.obviTor.secsign.util, run in the working directory as a user runs them. */
class UtilityMainsTest {

    @Test
    void transformsAnErrorResponseToHtml() throws Exception {
        Path out = Path.of("out.html");
        try {
            StyleTransform.main(new String[0]);
            String html = Files.readString(out);
            // The expected row carries error code 39004 and the German text ending in
            // "abgebrochen".
            assertTrue(html.contains("<TD>39004</TD>") && html.contains("abgebrochen"), html);
        } finally {
            Files.deleteIfExists(out);
        }
    }

    @Test
    void resolvesTheIncludesOfAStylesheetOnceEach() throws Exception {
        // Two sheets in the working directory, each first holding only one template.
        Path one = Path.of("xsldata1.xml"), two = Path.of("xsldata2.xml");
        String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>%s</xsl:stylesheet>";
        Files.writeString(one, String.format(xsl, "<xsl:template match='a'/>"));
        Files.writeString(two, String.format(xsl, "<xsl:template match='b'/>"));
        try {
            // Run while both files still hold plain templates.
            ParseStylesheet.main(new String[0]);
            // Now xsldata2.xml includes xsldata1.xml, so the sheet below reaches both through one
            // chain.
            Files.writeString(two, String.format(xsl, "<xsl:include href='file:xsldata1.xml'/>"));
            Vector v = ParseStylesheet.resolve(String.format(xsl, "<xsl:include href='file:xsldata2.xml'/>").getBytes(), new RefResolver());
            // The two included sheets, each counted once.
            assertEquals(2, v.size());
            // xsldata1.xml directly and again through xsldata2.xml
            assertThrows(SAXException.class, () -> ParseStylesheet.resolve(String.format(xsl,
                    "<xsl:include href='file:xsldata1.xml'/><xsl:include href='file:xsldata2.xml'/>").getBytes(), new RefResolver()));
        } finally {
            Files.deleteIfExists(one);
            Files.deleteIfExists(two);
        }
    }

    @Test
    void showsTheSplashThenClosesIt() throws Exception {
        // Splash.main throws the checked InterruptedException, which a Runnable lambda cannot
        // throw, so it is rethrown unchecked.
        Thread main = new Thread(() -> {
            try {
                Splash.main(new String[0]);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        main.start();
        Window splash = TestClient.awaitWindow(w -> w instanceof Splash, 10000);
        // Waits up to 200 times 50 ms, 10 s, for the splash to close itself.
        for (int i = 0; i < 200 && splash.isShowing(); i++)
            Thread.sleep(50);
        assertFalse(splash.isShowing());
    }
}
