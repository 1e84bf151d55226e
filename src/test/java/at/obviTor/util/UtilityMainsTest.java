/*
 * Runs two mains of at.obviTor.util as a user would: run captures what a main prints,
 * MyASN1DateType.main must print the DER bytes of its private type and its success line, and
 * ConvertAsn1XML.main must turn a copied card file into XML in the working directory.
 */
package at.obviTor.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The developer mains of at.obviTor.util, run as a user runs them (in the working directory). */
class UtilityMainsTest {

    static String run(ThrowingRunnable main) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Autoflush so every println reaches bos before it is read.
        System.setOut(new PrintStream(bos, true, "UTF-8"));
        try {
            main.run();
        } finally {
            // Restored in finally, so a throwing main does not leave System.out redirected for
            // later tests.
            System.setOut(out);
        }
        return bos.toString("UTF-8");
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    void privateDateTypeIsEncodedThroughTheRegistry() throws Exception {
        // The main prints each encoded byte as "index:hex", one per line.
        String out = run(() -> MyASN1DateType.main(new String[0]));
        // SEQUENCE { [APPLICATION 1] 20 05 12 31 }
        assertTrue(out.contains("0:30\n1:6\n2:41\n3:4\n4:20\n5:5\n6:12\n7:31\n"), out);
        assertTrue(out.contains("private ASN.1 type o.k.!"));
    }

    @Test
    void convertsTheGrunddatenInfoboxToXml() throws Exception {
        // The names are the ones the main reads and writes, spelled as it spells them.
        Path in = Path.of("ef_grunddaten.bin"), xml = Path.of("ef_grundaten.xml");
        // Files.copy throws FileAlreadyExistsException if a failed earlier run left
        // ef_grunddaten.bin behind.
        Files.copy(Path.of("stubs/card/ec/D040000017010101/EF01"), in);
        try {
            run(() -> ConvertAsn1XML.main(new String[0]));
            String s = Files.readString(xml);
            // Only checks that the output has the shape of XML.
            assertTrue(s.startsWith("<") && s.contains("</"), s);
        } finally {
            Files.deleteIfExists(in);
            Files.deleteIfExists(xml);
        }
    }
}
