/*
 * Drives the PIN change, unblock and activate entry points end to end against copies of simulated
 * cards, then checks the PINs directly on the card. Each test puts a card copy in place through
 * the obvitor.card property and starts an entry point on its own thread with start. It answers
 * each modal dialog in turn with dialog, enter, click, close and answer, then waits on the task,
 * so an exception from the entry point fails the test. verify talks to the reader to confirm which
 * PIN the card now accepts, and restore resets the card and pin pad properties after each test.
 */
package at.obviTor.card.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import at.obviTor.TestClient;
import at.obviTor.card.config.Tokens;
import at.obviTor.util.SCUtils;
import at.obviTor.util.jni.Reader;
import at.obviTor.util.jni.ReaderFactory;
import at.obviTor.util.jni.SCard;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The card menu's PIN functions (change, unblock, activate) on fresh copies of the simulated cards. */
public class PinFunctionsTest {
    /**
     * SIG is the application selected by each verify check; WRONG2 is the code the tests expect
     * from verify for a PIN the card no longer accepts.
     */
    static final String SIG = "D040000017001201", WRONG2 = "80020002";
    /**
     * The card path in force before the test, put back by restore because insert and
     * noCardInTheReader overwrite it.
     */
    final String card = System.getProperty("obvitor.card");

    interface Main {
        void run() throws Exception;
    }

    @AfterEach
    void restore() {
        System.setProperty("obvitor.card", card);
        System.clearProperty("obvitor.pinpad");
    }

    /** puts a fresh copy of stubs/card/name into the reader, with text in card.properties replaced */
    static void insert(String name, String... edits) throws Exception {
        // Copies the whole tree into a new temporary directory so the card state a test changes
        // never touches the stub. Files.walk lists a directory before its entries, so each target
        // directory exists before its files are copied into it.
        Path src = Path.of("stubs/card", name), dst = Files.createTempDirectory("card");
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : (Iterable<Path>) s::iterator)
                Files.copy(p, dst.resolve(src.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        Path props = dst.resolve("card.properties");
        String text = Files.readString(props);
        // Edits come in pairs of old and new text, and each pair replaces every occurrence. For
        // example, insert("ec", "123456 3/3 active 6-12", "123456 0/3 active 6-12") rewrites that
        // line before the card is read.
        for (int i = 0; i < edits.length; i += 2)
            text = text.replace(edits[i], edits[i + 1]);
        Files.writeString(props, text);
        // Selects the copy as the card in the reader for the rest of the test.
        System.setProperty("obvitor.card", dst.toString());
    }

    /** starts an entry point of the menu, which blocks in its modal dialogs */
    static FutureTask<Void> start(Main m) {
        // The FutureTask keeps any exception from the entry point so that t.get rethrows it in the
        // test, and t.get with a timeout fails a test whose entry point never returns.
        FutureTask<Void> t = new FutureTask<>(() -> {
            m.run();
            return null;
        });
        new Thread(t).start();
        return t;
    }

    /** a showing dialog; a modal one shown by another thread gets time to enter its wait, which a close before would miss */
    public static Window dialog(String title, Class<? extends Component> holding) throws Exception {
        // Matching on a contained component type as well as the title tells apart dialogs that
        // share a title, such as a PIN dialog holding a JPasswordField and a message box holding a
        // JOptionPane.
        Window w = TestClient.awaitWindow(x -> x instanceof Dialog && title.equals(((Dialog) x).getTitle())
                && TestClient.find(x, holding, y -> true) != null, 30000);
        Thread.sleep(200);
        return w;
    }

    public static void click(Container c, String text) throws Exception {
        // Matches the start of the trimmed text, so Karten-PIN picks the entry labelled Karten-PIN
        // (noch 3 Versuche). The first match in component order wins, and with no match b is null
        // and the method reference throws in the test thread.
        AbstractButton b = TestClient.find(c, AbstractButton.class, x -> x.getText().trim().startsWith(text));
        SwingUtilities.invokeLater(b::doClick);
    }

    /** presses a button that closes the window and waits until it has gone */
    public static void close(Window w, String button) throws Exception {
        click(w, button);
        // Waits at most 200 times 50 ms, that is 10 seconds, and returns even if the window is
        // still showing.
        for (int i = 0; i < 200 && w.isShowing(); i++)
            Thread.sleep(50);
    }

    /** the text of the next message box with this title, answered with option */
    public static String answer(String title, int option) throws Exception {
        Window w = dialog(title, JOptionPane.class);
        JOptionPane p = TestClient.find(w, JOptionPane.class, x -> true);
        // Setting the value on the event thread is what makes JOptionPane's dialog close, and
        // option becomes the answer the showing code receives.
        SwingUtilities.invokeAndWait(() -> p.setValue(option));
        for (int i = 0; i < 200 && w.isShowing(); i++)
            Thread.sleep(50);
        return p.getMessage().toString();
    }

    public static String answer(String title) throws Exception {
        return answer(title, JOptionPane.OK_OPTION);
    }

    /** fills the fields of a PIN dialog in order and presses OK */
    static Window enter(String title, String... pins) throws Exception {
        Window w = dialog(title, javax.swing.JPasswordField.class);
        // Field i gets pins[i], counting editable text components in component order.
        for (int i = 0; i < pins.length; i++)
            TestClient.type(w, i, pins[i]);
        click(w, "OK");
        return w;
    }

    /** verifies a PIN on the card in the reader: 0, or the card's error code in hex */
    static String verify(String aid, int pid, String pin) throws Exception {
        Reader r = ReaderFactory.getReader();
        // The reader is disconnected and released even when the card call throws, so the next
        // entry point does not start with this connection still open.
        try {
            SCard c = r.connectCheckPriv();
            c.changeDirectory(SCUtils.fromHex(aid));
            // The result is rendered in hex, so an accepted PIN reads "0".
            return Integer.toHexString(c.verifyPIN(pid, pin.getBytes()));
        } finally {
            r.disconnect();
            ReaderFactory.releaseInstance(r);
        }
    }

    /** the PIN selection of changePIN: picks the entry, answers the PIN change dialog */
    static FutureTask<Void> change(String pin, String... pins) throws Exception {
        // Serves the runs where the flow is the same: choose the entry, confirm, then fill the
        // change dialog. Called with no PINs, no dialog is filled and the new PINs come from the
        // obvitor.pinpad property, as changeErrors does.
        FutureTask<Void> t = start(changePIN::main);
        Window w = dialog("Ändern einer PIN", AbstractButton.class);
        click(w, pin);
        close(w, "OK");
        if (pins.length > 0)
            enter("PIN Änderung", pins);
        return t;
    }

    @Test
    void changePinInTheDialogs() throws Exception {
        insert("ec");
        FutureTask<Void> t = start(changePIN::main);
        Window w = dialog("Ändern einer PIN", AbstractButton.class);
        // The PIN listed as not activated is shown but disabled, so it cannot be chosen.
        assertFalse(TestClient.find(w, AbstractButton.class, b -> b.getText().startsWith("Geheimhaltungs-PIN (nicht aktiviert)")).isEnabled());
        click(w, "Karten-PIN (noch 3 Versuche)");
        close(w, "OK");
        enter("PIN Änderung", "123456", "6543", "6543");
        assertEquals("Die PIN wurde erfolgreich geändert.", answer("Information"));
        t.get(30, TimeUnit.SECONDS);
        // The old PIN is now refused and the new one accepted on PIN 0x01.
        assertEquals(WRONG2, verify(SIG, 0x01, "123456"));
        assertEquals("0", verify(SIG, 0x01, "6543"));
    }

    @Test
    void unblockPinWithPukAndNewPin() throws Exception {
        // With this line rewritten the card starts with the Signatur-PIN to unblock, and the
        // dialog takes two equal new PINs followed by 12345678.
        insert("ec", "123456 3/3 active 6-12", "123456 0/3 active 6-12");
        FutureTask<Void> t = start(unblockPIN::main);
        Window w = dialog("PIN-Entsperren", AbstractButton.class);
        click(w, "Signatur-PIN");
        enter("PIN-Entsperren", "246802", "246802", "12345678");
        assertEquals("Die PIN wurde erfolgreich entsperrt.", answer("Information"));
        t.get(30, TimeUnit.SECONDS);
        assertEquals(WRONG2, verify(SIG, 0x81, "123456"));
        assertEquals("0", verify(SIG, 0x81, "246802"));
    }

    @Test
    void unblockTrustSignPin() throws Exception {
        insert("rsa", "123456 3/3 active 4-12", "123456 0/3 active 4-12");
        FutureTask<Void> t = start(unblockPIN::main);
        Window w = dialog("PIN-Entsperren", AbstractButton.class);
        click(w, "Karten-PIN");
        enter("PIN-Entsperren", "97531", "97531", "12345678");
        assertEquals("Die PIN wurde erfolgreich entsperrt.", answer("Information"));
        t.get(30, TimeUnit.SECONDS);
        assertEquals(WRONG2, verify(SIG, 0x01, "123456"));
        assertEquals("0", verify(SIG, 0x01, "97531"));
    }

    @Test
    void unblockBankCardPinWithPuk() throws Exception {
        // As a BankCard the card gets one field only, and afterwards the old PIN 123456 is
        // accepted, so there unblocking keeps the existing PIN.
        insert("ec", "type=ECardG4", "type=BankCard", "123456 3/3 active 4-12", "123456 0/3 active 4-12");
        FutureTask<Void> t = start(unblockPIN::main);
        enter("PIN-Entsperren", "12345678");
        assertEquals("Die PIN wurde erfolgreich entsperrt.", answer("Information"));
        t.get(30, TimeUnit.SECONDS);
        assertEquals("0", verify(SIG, 0x01, "123456"));
    }

    @Test
    void activateNullPinAndTransportPin() throws Exception {
        insert("ec");
        FutureTask<Void> t = start(activatePIN::main);
        Window w = dialog("PIN Aktivierung", javax.swing.JRadioButton.class);
        click(w, "Geheimhaltungs-PIN");
        close(w, "OK");
        enter("PIN Aktivierung", "2468", "2468");
        assertEquals("Die PIN wurde erfolgreich aktiviert.", answer("Information"));
        // From here on the next PIN entry reads its values from this property, so activating
        // Zusatz-PIN needs no dialog to fill. The checks below show PIN 0x03 then refusing 123456
        // and accepting 135790.
        System.setProperty("obvitor.pinpad", "123456,135790,135790");
        // The selection dialog comes back after each activation, now with the activated PIN
        // disabled, until Schließen ends the entry point.
        w = dialog("PIN Aktivierung", javax.swing.JRadioButton.class);
        assertFalse(TestClient.find(w, AbstractButton.class, b -> b.getText().startsWith("Geheimhaltungs-PIN")).isEnabled());
        click(w, "Zusatz-PIN");
        close(w, "OK");
        w = dialog("PIN Aktivierung", javax.swing.JRadioButton.class);
        close(w, "Schließen");
        t.get(30, TimeUnit.SECONDS);
        assertEquals("0", verify(SIG, 0x02, "2468"));
        assertEquals(WRONG2, verify(SIG, 0x03, "123456"));
        assertEquals("0", verify(SIG, 0x03, "135790"));
    }

    @Test
    void changeErrors() throws Exception {
        insert("ec");
        // wrong old PIN with tries left, until it is blocked
        String[] said = new String[3];
        // Each pass starts a fresh changePIN run with the same wrong old PIN; the first answer
        // reports two tries left and the third reports the PIN blocked.
        for (int i = 0; i < 3; i++) {
            FutureTask<Void> t = change("Signatur-PIN", "111111", "222222", "222222");
            said[i] = answer("Fehler");
            t.get(30, TimeUnit.SECONDS);
        }
        assertEquals("Die alte PIN ist nicht korrekt. Sie haben noch 2 Versuche.", said[0]);
        assertEquals("Die alte PIN ist nicht korrekt. Die PIN wurde gesperrt und kann nur über \ndie entsprechende PUK entsperrt werden.", said[2]);
        // a blocked PIN cannot be chosen; new PINs that differ or are too short are refused by the dialog
        FutureTask<Void> t = start(changePIN::main);
        Window w = dialog("Ändern einer PIN", AbstractButton.class);
        assertFalse(TestClient.find(w, AbstractButton.class, b -> b.getText().equals("Signatur-PIN (PIN gesperrt)")).isEnabled());
        click(w, "Karten-PIN");
        close(w, "OK");
        // Both refusals come as message boxes, and a PIN dialog is left open afterwards that
        // Abbrechen cancels.
        w = enter("PIN Änderung", "123456", "1357", "7531");
        assertEquals("Die neuen PIN's sind nicht identisch. Bitte wiederholen Sie die Eingabe.", answer("Fehler"));
        enter("PIN Änderung", "123456", "135", "135");
        assertEquals("Die PIN muss zwischen 4 und 12 Stellen haben. Bitte wiederholen Sie die Eingabe.", answer("Fehler"));
        close(w, "Abbrechen");
        t.get(30, TimeUnit.SECONDS);
        // on the pin pad: new PINs that differ
        System.setProperty("obvitor.pinpad", "123456,1357,7531");
        t = change("Karten-PIN");
        assertEquals("Die eingegebenen PINs sind nicht identisch. Die PIN kann nicht geändert werden.", answer("Fehler"));
        t.get(30, TimeUnit.SECONDS);
        // The mismatch on the pin pad leaves the Karten-PIN unchanged.
        assertEquals("0", verify(SIG, 0x01, "123456"));
    }

    @Test
    void unblockAndActivateErrors() throws Exception {
        insert("ec");
        // unblocking a PIN that is not blocked
        FutureTask<Void> t = start(unblockPIN::main);
        // The dialog height is kept to compare with the dialog shown in the next run.
        int height = enter("PIN-Entsperren", "246802", "246802", "12345678").getHeight();
        assertEquals("Die PIN ist nicht gesperrt und kann deshalb nicht entsperrt werden.", answer("Fehler"));
        t.get(30, TimeUnit.SECONDS);
        // new PINs that differ or are too short
        t = start(unblockPIN::main);
        Window w = enter("PIN-Entsperren", "246802", "208642", "12345678");
        assertEquals(height, w.getHeight()); // opened again, as high as before
        assertEquals("Die neuen PIN's sind nicht identisch. Bitte wiederholen Sie die Eingabe.", answer("Fehler"));
        enter("PIN-Entsperren", "246", "246", "12345678");
        assertEquals("Die PIN muss zwischen 4 und 12 Stellen haben. Bitte wiederholen Sie die Eingabe.", answer("Fehler"));
        close(w, "Abbrechen");
        t.get(30, TimeUnit.SECONDS);
        t = start(activatePIN::main);
        w = dialog("PIN Aktivierung", javax.swing.JRadioButton.class);
        click(w, "Geheimhaltungs-PIN");
        close(w, "OK");
        w = enter("PIN Aktivierung", "2468", "8642");
        assertEquals("Die neuen PIN's sind nicht identisch. Bitte wiederholen Sie die Eingabe.", answer("Fehler"));
        enter("PIN Aktivierung", "246", "246");
        assertEquals("Die PIN muss zwischen 4 und 12 Stellen haben. Bitte wiederholen Sie die Eingabe.", answer("Fehler"));
        close(w, "Schließen");
        close(dialog("PIN Aktivierung", javax.swing.JRadioButton.class), "Schließen");
        t.get(30, TimeUnit.SECONDS);
        // The refused entries and the closed dialogs leave PIN 0x02 not activated, so verifying
        // 2468 returns this code rather than 0.
        assertEquals("80016984", verify(SIG, 0x02, "2468"));
    }

    /** the card profile, unreadable when the cards are first looked up, is read again at the next lookup */
    @Test
    void profileIsReadAgainWhenItCouldNotBeRead() throws Exception {
        // Clearing the static field by reflection makes getInstance look the cards up again, as on
        // a first lookup.
        Field tokens = Tokens.class.getDeclaredField("tokens");
        tokens.setAccessible(true);
        tokens.set(null, null); // as at the program's start
        Path profile = Path.of(System.getProperty("obvitor.installdir"), "config", "profile.xml");
        Path away = profile.resolveSibling("profile.away");
        String atr = "3B8A80015354414E44494E2D45436B"; // the ec card's
        // With the profile moved away the lookup finds no token for the ATR; the finally moves the
        // file back even if the assertion fails.
        Files.move(profile, away);
        try {
            assertNull(Tokens.getInstance().getToken(atr));
        } finally {
            Files.move(away, profile);
        }
        try {
            // The same lookup now succeeds, which shows that the failed read was not kept.
            assertNotNull(Tokens.getInstance().getToken(atr));
        } finally {
            tokens.set(null, null); // the tests after this one find the cards in any case
        }
    }

    @Test
    void noCardInTheReader() throws Exception {
        for (Main m : new Main[] {changePIN::main, unblockPIN::main, activatePIN::main}) {
            // An empty card path leaves the reader without a card, so each entry point shows the
            // insert-card box, and cancelling it makes the entry point return.
            System.setProperty("obvitor.card", "");
            FutureTask<Void> t = start(m);
            assertEquals("Bitte Ihre Signatur-Karte in den\nKartenleser stecken.", answer("Information", JOptionPane.CANCEL_OPTION));
            t.get(30, TimeUnit.SECONDS);
        }
    }
}
