/*
 * Drives the activation dialog and the licence status dialog through their Swing components, then
 * checks the German messages shown, the enabled state of the activate button, the stored licence
 * code and the show-at-start checkbox. The activation tests open their dialog with activation, and
 * every test closes its window by its close button.
 */
package at.obviTor.secsign.admin;

import static at.obviTor.card.access.PinFunctionsTest.answer;
import static at.obviTor.card.access.PinFunctionsTest.click;
import static at.obviTor.card.access.PinFunctionsTest.close;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.obviTor.TestClient;
import at.obviTor.secsign.responder.ObviTorConf;

import java.awt.Window;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** The licence dialogs against the licence server stand-in, which refuses every activation. */
class ActivationTest {

    /**
     * Shared opener for the activation tests: the dialog is awaited by its title rather than
     * assumed open after main returns, and its not-activated label is asserted before the window
     * is handed back.
     */
    static Window activation() throws Exception {
        JDlgActivation.main();
        Window w = TestClient.awaitWindow("Aktivierung");
        assertNotNull(TestClient.find(w, JLabel.class, l -> "obviTor ist nicht aktiviert (Testzeitraum abgelaufen)".equals(l.getText())));
        return w;
    }

    @Test
    void activationIsRefusedAndNoCodeIsStored() throws Exception {
        Window w = activation();
        String[] form = {"LIC-4711-0815", "Muster", "Max", "Beispiel GmbH", "Hauptstrasse 1", "1010", "Wien", "max@example.org"};
        // Fields are filled by index in the array's order, with the activation code at index 0 and
        // the e-mail address at index 7.
        for (int i = 0; i < form.length; i++)
            TestClient.type(w, i, form[i]);
        click(w, "Aktivieren");
        assertEquals("Produktaktivierung fehlgeschlagen:\nAktivierung in dieser Umgebung nicht möglich\nCode:-2147418111", answer("Fehler"));
        JButton activate = TestClient.find(w, JButton.class, b -> b.getText().equals("Aktivieren"));
        // Polls up to 100 × 50 ms, about five seconds, for the button to become usable again after
        // the refused attempt.
        for (int i = 0; i < 100 && !activate.isEnabled(); i++)
            Thread.sleep(50);
        assertTrue(activate.isEnabled());
        Properties cnf = new Properties();
        try (Reader r = Files.newBufferedReader(Path.of(System.getProperty("obvitor.installdir"), "config", "obviTor.cnf"))) {
            cnf.load(r);
        }
        // A refused activation must leave no licence code in the config file or in the loaded
        // configuration; the default of "" makes a missing key count as empty.
        assertEquals("", cnf.getProperty("LICENCE_CODE", ""));
        assertEquals("", ObviTorConf.getInstance().getLicenceCode());
        close(w, "Schliessen");
    }

    @Test
    void requiredFieldsMustBeFilled() throws Exception {
        Window w = activation();
        // Each pass blanks one required field (indices 0, 1, 2 and 7) and fills the other seven
        // with "x", so every single missing field must bring up the same message.
        for (int empty : new int[] {0, 1, 2, 7}) {
            for (int i = 0; i < 8; i++)
                TestClient.type(w, i, i == empty ? "" : "x");
            click(w, "Aktivieren");
            assertEquals("Die Felder Aktivierungscode, Nachname, Vorname und E-Mail Adresse müssen eingegeben werden.", answer("Fehler"));
        }
        close(w, "Schliessen");
    }

    @Test
    void licenceInfoShowsWhileNotActivated() throws Exception {
        LicenceInfo.main();
        Window w = TestClient.awaitWindow("Status Aktivierung");
        assertNotNull(TestClient.find(w, JLabel.class, l -> l.getText() != null && l.getText().contains("Der Testzeitraum ist abgelaufen.")));
        // The dialog's only checkbox is taken with an accept-all predicate; it starts selected,
        // and clicking its label must clear it, which is polled in case the click is handled
        // later.
        JCheckBox box = TestClient.find(w, JCheckBox.class, b -> true);
        assertTrue(box.isSelected());
        click(w, "Lizenzinformationen beim Start anzeigen");
        for (int i = 0; i < 100 && box.isSelected(); i++)
            Thread.sleep(50);
        assertFalse(box.isSelected());
        close(w, "Schliessen");
    }
}
