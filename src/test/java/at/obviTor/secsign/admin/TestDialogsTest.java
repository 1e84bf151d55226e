/*
 * Runs the stand-alone mains and constructors of the error, PIN entry and PIN change dialogs off
 * the test thread, because each blocks until its dialog is answered. The tests answer them through
 * the windows' German titles and labels. Each test finds a window by title, types into fields by
 * index and presses buttons. It then waits on the future to show that the dialog returned only
 * after the right answer, or checks that it is not done yet after a refused one.
 */
package at.obviTor.secsign.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.obviTor.TestClient;

import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

/** The dialog test mains: ErrorDialog, JDlgPinEntry, JDlgPinChange, answered as a user answers them. */
class TestDialogsTest {

    @Test
    void errorDialogShowsTheMessageUntilOk() throws Exception {
        // Run asynchronously because main returns only after OK; the timed get shows that OK ended
        // it.
        CompletableFuture<Void> main = CompletableFuture.runAsync(() -> ErrorDialog.main(new String[0]));
        Window w = TestClient.awaitWindow("Test");
        assertEquals("Testfehler", TestClient.find(w, JTextArea.class, t -> true).getText());
        TestClient.press(w, "OK");
        main.get(10, TimeUnit.SECONDS);
    }

    @Test
    void pinEntryHandsOnThePinOnlyOnOk() throws Exception {
        CompletableFuture<Void> main = CompletableFuture.runAsync(() -> JDlgPinEntry.main(new String[0]));
        TestClient.press(TestClient.awaitWindow("PIN Eingabe"), "Abbrechen");
        main.get(10, TimeUnit.SECONDS);
        // A modal dialog's constructor blocks until the dialog closes, so it runs on another
        // thread; with 8 and 4, the error message checked below names lengths from 4 to 8.
        CompletableFuture<JDlgPinEntry> dlg = CompletableFuture.supplyAsync(() -> new JDlgPinEntry(new JDialog(), true, "Karten-PIN", 8, 4));
        Window w = TestClient.awaitWindow("PIN Eingabe");
        // Two digits are below the minimum of four.
        TestClient.type(w, 0, "12");
        TestClient.press(w, "OK");
        Window msg = TestClient.awaitWindow("Fehler");
        assertTrue(TestClient.find(msg, javax.swing.JLabel.class, l -> l.getText() != null && l.getText().contains("zwischen 4 und 8")) != null);
        TestClient.press(msg, "OK");
        // The refused entry leaves the PIN dialog open and the constructor still blocked.
        assertFalse(dlg.isDone());
        TestClient.type(w, 0, "1234");
        TestClient.press(w, "OK");
        assertTrue(dlg.get(10, TimeUnit.SECONDS).pressedOK());
        assertEquals("1234", dlg.get().getPIN());
    }

    @Test
    void pinChangeRefusesDifferingAndTooShortPins() throws Exception {
        // Here 8 and 6, so the error names lengths from 6 to 8.
        CompletableFuture<JDlgPinChange> dlg = CompletableFuture.supplyAsync(() -> new JDlgPinChange(new JDialog(), true, "Karten-PIN", 8, 6));
        Window w = TestClient.awaitWindow("PIN \u00c4nderung");
        TestClient.type(w, 0, "123456");
        TestClient.type(w, 1, "654321");
        // Fields 1 and 2 differ in their last digit, which is refused first.
        TestClient.type(w, 2, "654320");
        TestClient.press(w, "OK");
        TestClient.press(TestClient.awaitWindow("Fehler"), "OK");
        // Equal now, but only four digits long.
        TestClient.type(w, 1, "6543");
        TestClient.type(w, 2, "6543");
        TestClient.press(w, "OK");
        Window msg = TestClient.awaitWindow("Fehler");
        assertTrue(TestClient.find(msg, javax.swing.JLabel.class, l -> l.getText() != null && l.getText().contains("zwischen 6 und 8")) != null);
        TestClient.press(msg, "OK");
        assertFalse(dlg.isDone());
        TestClient.type(w, 1, "654321");
        TestClient.type(w, 2, "654321");
        TestClient.press(w, "OK");
        assertTrue(dlg.get(10, TimeUnit.SECONDS).pressedOK());
    }
}
