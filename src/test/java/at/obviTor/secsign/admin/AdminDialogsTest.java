/*
 * Opens each admin dialog either through its no-argument main on a new thread or through the
 * running WebClient's show methods. It then drives the dialog by pressing buttons, typing into
 * fields and answering message boxes, and checks the files the dialogs write under the config
 * folder. A test registers the files it changes with keep; restore then disposes the showing
 * windows and writes back or deletes those files, so changes stay within one test. The helpers
 * wait by polling: answer dismisses the next option pane, choose fills the AWT file dialog, help
 * presses F1 and waits for the page, and gone waits for a window to close.
 */
package at.obviTor.secsign.admin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.obviTor.TestClient;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.responder.WebClient;
import at.obviTor.util.CertificateChainBuilder;
import at.obviTor.util.CryptoUtils;

import iaik.x509.X509Certificate;

import java.awt.Button;
import java.awt.Container;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.help.JHelpContentViewer;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The admin dialogs started as the launcher's menu (no-arg main) and the running program start them, driven through their buttons. */
class AdminDialogsTest {

    static {
        // the AWT file dialog instead of GTK's: its name field and OK button are components a test can reach
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");
    }

    /**
     * Folder whose XML and conf files the dialogs write; it is built from the obvitor.installdir
     * system property, so that property has to be set before this class is initialised.
     */
    static final Path SETTINGS = Path.of(System.getProperty("obvitor.installdir"), "config", "settings");
    /**
     * Resolved against the working directory; the tests read ca.der, ca.key and ocsp.der from
     * here.
     */
    static final Path CA = Path.of("stubs", "card", "ca");
    final ResourceBundle rb = LangRes.getInstance().getBundle();
    /**
     * Original bytes of each kept file, or null when the file did not exist, so restore can tell a
     * file to rewrite from one to delete.
     */
    final Map<Path, byte[]> kept = new HashMap<>();

    @TempDir
    Path tmp;

    /**
     * Must be called before the test changes a file; keeping the same path a second time would
     * replace the snapshot with the bytes current at that moment.
     */
    void keep(Path... files) throws Exception {
        for (Path f : files)
            kept.put(f, Files.exists(f) ? Files.readAllBytes(f) : null);
    }

    @AfterEach
    void restore() throws Exception {
        // Every showing window except the WebClient's own is disposed before any file is restored.
        for (Window w : Window.getWindows())
            if (w.isShowing() && w != WebClient.getInstance())
                w.dispose();
        // A null snapshot means the file was absent when kept, so any file the test created is
        // deleted; otherwise the saved bytes are written back.
        for (Map.Entry<Path, byte[]> e : kept.entrySet())
            if (e.getValue() == null)
                Files.deleteIfExists(e.getKey());
            else
                Files.write(e.getKey(), e.getValue());
    }

    /** runs an entry point on its own thread, as the launcher did, and waits for its window */
    static Window open(Runnable entry, String title) throws Exception {
        // The entry runs off the test thread, so an entry point that blocks until its dialog
        // closes cannot stop the test from driving that dialog.
        new Thread(entry).start();
        return TestClient.awaitWindow(title);
    }

    static void on(Runnable r) throws Exception {
        // Runs r on the event dispatch thread and waits; with an empty runnable it only waits
        // until the events queued before it have been handled.
        SwingUtilities.invokeAndWait(r);
    }

    static void gone(Window w) throws Exception {
        // Polls up to 300 × 50 ms, about 15 seconds, before failing.
        for (int i = 0; i < 300 && w.isShowing(); i++)
            Thread.sleep(50);
        assertFalse(w.isShowing(), "window still open");
    }

    /** answers the next message box with the button of this UIManager key and returns its message */
    static String answer(String buttonKey) throws Exception {
        // Waits up to 30000 ms for any window that holds a JOptionPane, whatever its title.
        Window w = TestClient.awaitWindow(x -> TestClient.find(x, JOptionPane.class, p -> true) != null, 30000);
        String message = String.valueOf(TestClient.find(w, JOptionPane.class, p -> true).getMessage());
        // The button text comes from UIManager, so the press matches the look and feel's own label
        // for keys such as OptionPane.okButtonText.
        TestClient.press(w, UIManager.getString(buttonKey));
        gone(w);
        on(() -> { }); // the handler that showed the box goes on in its event
        return message;
    }

    /** types the path into the open file dialog and presses its OK */
    static void choose(Path file) throws Exception {
        // The dialog counts as ready only once a third TextField (index 2 in search order) and an
        // OK button both exist.
        Window fd = TestClient.awaitWindow(w -> w instanceof java.awt.FileDialog && nth(w, TextField.class, 2) != null
                && TestClient.find(w, Button.class, x -> "OK".equals(x.getLabel())) != null, 30000);
        TextField name = nth(fd, TextField.class, 2);
        Button ok = TestClient.find(fd, Button.class, x -> "OK".equals(x.getLabel()));
        // The text is set and the ActionEvent is dispatched in one event-thread step, so the OK
        // handler reads the absolute path just typed.
        on(() -> {
            name.setText(file.toAbsolutePath().toString());
            ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "OK"));
        });
        gone(fd);
    }

    static <T extends java.awt.Component> T nth(Container c, Class<T> type, int index) {
        // The one-element array lets the lambda increment a counter. The predicate is true for the
        // component it tests at position index, so the result follows the order in which find
        // tests components: index 2, for example, is the third TextField tested.
        int[] n = {0};
        return TestClient.find(c, type, x -> n[0]++ == index);
    }

    /** presses F1 in the dialog and checks that the help opens on its page */
    static void help(Window dlg, String page) throws Exception {
        // Any JComponent of the dialog serves as the source of the key event; the F1 press is
        // queued with invokeLater, so the test thread does not wait for its handler and is free to
        // await the help window.
        JComponent c = TestClient.find(dlg, JComponent.class, x -> true);
        SwingUtilities.invokeLater(() -> c.dispatchEvent(
                new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED)));
        Window hw = TestClient.awaitWindow("obviTor Hilfe");
        JHelpContentViewer v = TestClient.find(hw, JHelpContentViewer.class, x -> true);
        // Polls up to five seconds until the viewer's URL path ends with the page, e.g.
        // /Proxy.html for help(d2, "Proxy"); the URL may still be null right after the window
        // appears.
        for (int i = 0; i < 100 && (v.getCurrentURL() == null || !v.getCurrentURL().getPath().endsWith("/" + page + ".html")); i++)
            Thread.sleep(50);
        assertTrue(v.getCurrentURL().getPath().endsWith("/" + page + ".html"), String.valueOf(v.getCurrentURL()));
        on(hw::dispose);
    }

    static X509Certificate cert(String name) throws Exception {
        return new X509Certificate(Files.readAllBytes(CA.resolve(name)));
    }

    /** the trust check of the chain builder for the OCSP certificate, whose issuer is the test CA */
    static boolean trusted() throws Exception {
        // Offers only ca.der as a possible issuer of the OCSP certificate; the first test's
        // asserts show that the result follows the trusted-certificate list edited in the dialog.
        CertificateChainBuilder b = new CertificateChainBuilder(cert("ocsp.der"));
        b.setAvailableCertificates(new X509Certificate[] {cert("ca.der")});
        b.constructCertificateChain();
        return b.isCertificateTrusted();
    }

    static List<Element> read(Path xml, String tag) throws Exception {
        // getElementsByTagName searches the whole document, so nesting does not matter; the file
        // is parsed afresh on each call to see what the dialog last saved.
        NodeList l = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile()).getElementsByTagName(tag);
        List<Element> r = new ArrayList<>();
        for (int i = 0; i < l.getLength(); i++)
            r.add((Element) l.item(i));
        return r;
    }

    @Test
    void trustedCertificatesDeleteImportAndFeedTheChainCheck() throws Exception {
        Path certs = SETTINGS.resolve("certs.xml");
        // certs.xml is kept because this test deletes its only entry and imports it again.
        keep(certs);
        TestClient.startWebClient();
        // With the one trusted CA entry present, the OCSP chain check passes before any change.
        assertTrue(trusted());

        Window dlg = open(() -> WebClient.getInstance().showTrustedCerts(), rb.getString("JDlgZert_10"));
        JTable table = TestClient.find(dlg, JTable.class, t -> true);
        assertEquals(1, table.getRowCount());
        help(dlg, "Zertifikatverwaltung");
        // Pressing delete with no row selected only shows a message and removes nothing.
        TestClient.press(dlg, rb.getString("JDlgZert_40"));
        assertEquals(rb.getString("JDlgZert_80"), answer("OptionPane.okButtonText"));
        on(() -> table.setRowSelectionInterval(0, 0));
        TestClient.press(dlg, rb.getString("JDlgZert_40"));
        assertEquals(rb.getString("JDlgZert_90"), answer("OptionPane.okButtonText"));
        // Deleting the selected row empties certs.xml at once, and the chain check turns false
        // without a restart.
        assertEquals(0, read(certs, "Zertifikat").size());
        assertFalse(trusted());
        TestClient.press(dlg, rb.getString("JDlgZert_60"));
        gone(dlg);

        // Reopened through main, the table is empty, so the deletion was saved to certs.xml rather
        // than kept only in the open dialog.
        dlg = open(JDlgZert::main, rb.getString("JDlgZert_10"));
        assertEquals(0, TestClient.find(dlg, JTable.class, t -> true).getRowCount());
        TestClient.press(dlg, rb.getString("JDlgZert_20"));
        // ca.key is not a certificate, so the import is refused with a message.
        choose(CA.resolve("ca.key"));
        assertEquals(rb.getString("JDlgZert_130"), answer("OptionPane.okButtonText"));
        TestClient.press(dlg, rb.getString("JDlgZert_20"));
        choose(CA.resolve("ca.der"));
        // Expected fingerprint: the uppercase hex SHA-1 of the DER encoding. The regex adds a
        // space after every four characters except at the end, e.g. ABCD1234EF becomes ABCD 1234
        // EF.
        String sha1 = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(cert("ca.der").getEncoded()));
        // The import confirmation is answered with Yes; its message must start with the grouped
        // SHA-1 and must not end in null.
        String fingerprints = answer("OptionPane.yesButtonText");
        assertTrue(fingerprints.startsWith("SHA1: " + sha1.replaceAll("(.{4})(?!$)", "$1 ")), fingerprints);
        assertFalse(fingerprints.endsWith("null"), fingerprints);
        assertEquals(1, read(certs, "Zertifikat").size());
        assertEquals(1, TestClient.find(dlg, JTable.class, t -> true).getRowCount());
        assertTrue(trusted());
        // A second import of the same ca.der must leave a single entry and shows its own message.
        TestClient.press(dlg, rb.getString("JDlgZert_20"));
        choose(CA.resolve("ca.der"));
        assertEquals(rb.getString("JDlgZert_150"), answer("OptionPane.okButtonText"));
        assertEquals(1, read(certs, "Zertifikat").size());
        TestClient.press(dlg, rb.getString("JDlgZert_60"));
        gone(dlg);
    }

    @Test
    void caDirectoryAddEditDelete() throws Exception {
        Path ca = SETTINGS.resolve("ca.xml");
        keep(ca);
        TestClient.startWebClient();
        Window dlg = open(JDlgLdap::main, rb.getString("JDlgLdap_10"));
        TestClient.press(dlg, rb.getString("JDlgLdap_20"));
        Window entry = TestClient.awaitWindow(rb.getString("JDlgLdap_140"));
        // Saving an entry with every field still empty is refused with a message.
        TestClient.press(entry, rb.getString("JDlgLdap_190"));
        assertEquals(rb.getString("JDlgLdap_230"), answer("OptionPane.okButtonText"));
        // Fields by index: id, LDAP URL, user and password, matching the ID, Ldap, User and Pwd
        // attributes asserted below.
        TestClient.type(entry, 0, "Test CA");
        TestClient.type(entry, 1, "ldap://127.0.0.1:1389/o=Test");
        TestClient.type(entry, 2, "cn=reader");
        TestClient.type(entry, 3, "pw");
        TestClient.press(entry, rb.getString("JDlgLdap_190"));
        gone(entry);
        Element e = read(ca, "CA").get(0);
        assertEquals(List.of("Test CA", "ldap://127.0.0.1:1389/o=Test", "cn=reader", "pw"),
                List.of(e.getAttribute("ID"), e.getAttribute("Ldap"), e.getAttribute("User"), e.getAttribute("Pwd")));
        TestClient.press(dlg, rb.getString("JDlgLdap_20"));
        entry = TestClient.awaitWindow(rb.getString("JDlgLdap_140"));
        // A new entry whose id already exists is refused; the message puts the id between two
        // bundle strings, and the entry window is then closed without saving.
        TestClient.type(entry, 0, "Test CA");
        TestClient.press(entry, rb.getString("JDlgLdap_190"));
        assertEquals(rb.getString("JDlgLdap_240") + "Test CA" + rb.getString("JDlgLdap_250"), answer("OptionPane.okButtonText"));
        TestClient.press(entry, rb.getString("JDlgLdap_210"));
        gone(entry);
        JTable table = TestClient.find(dlg, JTable.class, t -> true);
        // Edit with no row selected gives a message; with row 0 selected it opens the entry with
        // the id already filled in.
        TestClient.press(dlg, rb.getString("JDlgLdap_40"));
        assertEquals(rb.getString("JDlgLdap_100"), answer("OptionPane.okButtonText"));
        on(() -> table.setRowSelectionInterval(0, 0));
        TestClient.press(dlg, rb.getString("JDlgLdap_40"));
        entry = TestClient.awaitWindow(rb.getString("JDlgLdap_140"));
        assertEquals("Test CA", nth(entry, JTextComponent.class, 0).getText());
        TestClient.type(entry, 1, "ldap://127.0.0.1:1390/o=Test");
        TestClient.press(entry, rb.getString("JDlgLdap_190"));
        gone(entry);
        // Editing replaces the entry in place, so ca.xml still holds one CA, now with port 1390.
        assertEquals(1, read(ca, "CA").size());
        assertEquals("ldap://127.0.0.1:1390/o=Test", read(ca, "CA").get(0).getAttribute("Ldap"));
        TestClient.press(dlg, rb.getString("JDlgLdap_80"));
        gone(dlg);

        // Opened again through the WebClient, the table shows the saved URL in column 1, so both
        // ways of opening read the same ca.xml.
        dlg = open(() -> WebClient.getInstance().showCAs(), rb.getString("JDlgLdap_10"));
        JTable shown = TestClient.find(dlg, JTable.class, t -> true);
        assertEquals("ldap://127.0.0.1:1390/o=Test", shown.getValueAt(0, 1));
        on(() -> shown.setRowSelectionInterval(0, 0));
        // Delete removes the selected CA from both ca.xml and the table.
        TestClient.press(dlg, rb.getString("JDlgLdap_60"));
        assertEquals(rb.getString("JDlgLdap_110"), answer("OptionPane.okButtonText"));
        assertEquals(0, read(ca, "CA").size());
        assertEquals(0, shown.getRowCount());
        TestClient.press(dlg, rb.getString("JDlgLdap_80"));
        gone(dlg);
    }

    @Test
    void proxySettingsSavedAppliedAndTestedThroughALocalProxy() throws Exception {
        Path conf = SETTINGS.resolve("proxy.conf");
        keep(conf);
        Properties system = System.getProperties();
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free loopback port; closing the socket when try ends makes
        // accept throw, which ends the accept loop.
        try (ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Each connection is served on its own thread, so a connection that never sends
            // anything does not hold up the next one.
            Thread server = new Thread(() -> {
                try {
                    while (true) {
                        Socket s = proxy.accept();
                        new Thread(() -> serve(s, requests)).start();
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            // Daemon, so the thread blocked in accept cannot keep the JVM running.
            server.setDaemon(true);
            server.start();
            TestClient.startWebClient();

            Window dlg = open(JDlgProxy::main, rb.getString("JDlgProxy_10"));
            // Checkbox 0 is clicked, then text fields 0 and 1 get host and port; these end up as
            // host:port on the first saved line.
            on(nth(dlg, JCheckBox.class, 0)::doClick);
            on(() -> nth(dlg, TextField.class, 0).setText("127.0.0.1"));
            on(() -> nth(dlg, TextField.class, 1).setText("abc"));
            TestClient.press(dlg, rb.getString("JDlgProxy_80"));
            gone(dlg);
            // A non-numeric port is still saved as typed, as the first of four lines, yet must not
            // become the proxyPort system property.
            assertEquals(List.of("127.0.0.1:abc", "", "", ""), Files.readAllLines(conf));
            assertNotEquals("abc", System.getProperty("proxyPort"));

            Window d2 = open(() -> WebClient.getInstance().showProxySettings(), rb.getString("JDlgProxy_10"));
            assertEquals("127.0.0.1", nth(d2, TextField.class, 0).getText());
            assertEquals("abc", nth(d2, TextField.class, 1).getText());
            assertTrue(nth(d2, JCheckBox.class, 0).isSelected());
            help(d2, "Proxy");
            // Checkbox 1 is clicked before a user goes into field 4 and a password into the
            // password field; the password contains a colon.
            on(nth(d2, JCheckBox.class, 1)::doClick);
            on(() -> nth(d2, TextField.class, 1).setText("" + proxy.getLocalPort()));
            on(() -> nth(d2, TextField.class, 4).setText("user"));
            on(() -> nth(d2, JPasswordField.class, 0).setText("s3cret:x"));
            // The connection test must pass through the local proxy: the recorded GET carries an
            // absolute URI and Basic credentials for user:s3cret:x, colon included.
            TestClient.press(d2, rb.getString("JDlgProxy_60"));
            assertEquals(rb.getString("JDlgProxy_100"), answer("OptionPane.okButtonText"));
            String request = requests.stream().filter(r -> r.startsWith("GET ")).findFirst().orElse("");
            assertTrue(request.startsWith("GET http://www.vendor.example/ HTTP/1.1\r\n"), request);
            assertTrue(request.contains("\r\nProxy-Authorization: Basic "
                    + Base64.getEncoder().encodeToString("user:s3cret:x".getBytes()) + "\r\n"), request);
            TestClient.press(d2, rb.getString("JDlgProxy_80"));
            gone(d2);
            assertEquals(List.of("127.0.0.1:" + proxy.getLocalPort(), "",
                    "user:" + HexFormat.of().withUpperCase().formatHex("s3cret:x".getBytes(StandardCharsets.UTF_8)), ""),
                    Files.readAllLines(conf));
            // Once the port is numeric, saving applies it to the proxyPort system property.
            assertEquals("" + proxy.getLocalPort(), System.getProperty("proxyPort"));
        } finally {
            System.setProperties(system);
        }
    }

    /** the test's proxy: records each request head and answers 200 */
    static void serve(Socket s, List<String> requests) {
        try (s) {
            // A connection that never completes its head times out after 10 seconds and ends in
            // the catch.
            s.setSoTimeout(10000);
            InputStream in = s.getInputStream();
            StringBuilder head = new StringBuilder();
            // Reads one byte at a time until the blank line that ends the head, or end of stream;
            // any body is left unread.
            for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0; )
                head.append((char) c);
            requests.add(head.toString());
            // A fixed 200 reply with a two-byte body and Connection: close.
            s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            // the probe connection of SetProxy sends nothing
        }
    }

    @Test
    void clientCertificateImportAndPasswordSaved() throws Exception {
        Path p12 = SETTINGS.resolve("obvitor.p12"), auth = SETTINGS.resolve("auth.conf");
        keep(p12, auth);
        // auth.conf is removed so that the first save starts with no stored setting.
        Files.deleteIfExists(auth);
        // The current key store bytes, used to show that a failed import leaves the file
        // unchanged.
        byte[] server = Files.readAllBytes(p12);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // A PKCS12 holding the test CA key and certificate under alias client with password
        // geheim; the TLS client below trusts only this certificate.
        ks.setKeyEntry("client", KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(CA.resolve("ca.key")))),
                "geheim".toCharArray(), new Certificate[] {cert("ca.der")});
        Path client = tmp.resolve("client.p12"), text = tmp.resolve("kein.p12");
        try (var out = Files.newOutputStream(client)) {
            ks.store(out, "geheim".toCharArray());
        }
        Files.writeString(text, "kein PKCS#12");

        Window dlg = open(JDlgAuth::main, "Authentifizierung");
        // The checkbox is clicked and saved before any certificate has been imported, which is
        // refused with a message.
        on(TestClient.find(dlg, JCheckBox.class, c -> true)::doClick);
        TestClient.press(dlg, " Speichern ");
        assertTrue(answer("OptionPane.okButtonText").startsWith("Es wurde kein Zertifikat importiert"));
        gone(dlg);
        // Files.size also shows the file was created again, since it was deleted above and size
        // fails on a missing file.
        assertEquals(0, Files.size(auth));

        Window d2 = open(JDlgAuth::main, "Authentifizierung");
        TestClient.press(d2, "Auswählen");
        // A text file named .p12 is rejected, and obvitor.p12 keeps its bytes.
        choose(text);
        assertEquals("Die Datei ist kein gültiges PKCS12-Zertifikat!", answer("OptionPane.okButtonText"));
        assertArrayEquals(server, Files.readAllBytes(p12));
        TestClient.press(d2, "Auswählen");
        choose(client);
        assertEquals("client.p12 wurde erfolgreich importiert!", answer("OptionPane.okButtonText"));
        // A valid import copies the chosen file byte for byte over obvitor.p12.
        assertArrayEquals(Files.readAllBytes(client), Files.readAllBytes(p12));
        on(TestClient.find(d2, JCheckBox.class, c -> true)::doClick);
        TestClient.type(d2, 0, "geheim");
        TestClient.press(d2, " Speichern ");
        assertTrue(answer("OptionPane.okButtonText").contains("Neustart"));
        gone(d2);
        // auth.conf lines: the imported file name, the password encrypted with CryptoUtils and
        // MIME Base64 encoded, then enable.
        List<String> lines = Files.readAllLines(auth);
        assertEquals("client.p12", lines.get(0));
        assertEquals("geheim", new String(CryptoUtils.decrypt(Base64.getMimeDecoder().decode(lines.get(1))), StandardCharsets.UTF_8));
        assertEquals("enable", lines.get(2));

        Window d3 = open(JDlgAuth::main, "Authentifizierung");
        // Reopening shows the stored password decrypted, the box selected and the imported file
        // name.
        assertEquals("geheim", new String(TestClient.find(d3, JPasswordField.class, f -> true).getPassword()));
        assertTrue(TestClient.find(d3, JCheckBox.class, c -> true).isSelected());
        assertTrue(TestClient.find(d3, JLabel.class, l -> "client.p12".equals(l.getText())) != null);
        help(d3, "Auth");
        TestClient.press(d3, "Abbrechen");
        gone(d3);

        // the next start of the responder: TLS on 3496 with the imported key, opened with the stored password
        TestClient.startWebClient();
        TestClient.press(WebClient.getInstance(), "Stopp");
        // Stop and then Start: waits up to 10 seconds for port 3495 to stop listening, then up to
        // 10 seconds for 3496 to listen.
        for (int i = 0; i < 100 && TestClient.listens(3495); i++)
            Thread.sleep(100);
        TestClient.press(WebClient.getInstance(), "Start");
        for (int i = 0; i < 100 && !TestClient.listens(3496); i++)
            Thread.sleep(100);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("client", cert("ca.der"));
        // The trust store holds only ca.der, so the handshake succeeds only if the server presents
        // the certificate imported above.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        try (SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", 3496)) {
            // startHandshake throws if the server's certificate chain is not trusted, which fails
            // the test.
            s.startHandshake();
        }
    }

    @Test
    void securitySettingsSaveTheHashChoice() throws Exception {
        Path cnf = SETTINGS.getParent().resolve("obviTor.cnf");
        keep(cnf);
        // Pass one picks SHA-1 and expects it unselected at first; pass two picks the other button
        // and expects SHA-1 still selected from pass one's save.
        for (String hash : new String[] {"1", "0"}) {
            Window w = open(JDlgSecSettings::main, rb.getString("JDlgSecSettings_10"));
            JRadioButton sha1 = TestClient.find(w, JRadioButton.class, r -> "SHA-1".equals(r.getText()));
            assertEquals(hash.equals("0"), sha1.isSelected());
            TestClient.press(w, hash.equals("1") ? "SHA-1" : rb.getString("JDlgSecSettings_30"));
            TestClient.press(w, "OK");
            gone(w);
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(cnf)) {
                p.load(in);
            }
            // HASH_SHA1 is 1 after choosing SHA-1 and 0 after the other button.
            assertEquals(hash, p.getProperty("HASH_SHA1"));
        }
        // A directory in place of the config file makes saving fail, so OK must show the error
        // message; finally removes the directory, and restore writes the kept bytes back.
        Files.move(cnf, tmp.resolve("obviTor.cnf"));
        Files.createDirectory(cnf);
        try {
            Window w = open(JDlgSecSettings::main, rb.getString("JDlgSecSettings_10"));
            TestClient.press(w, "OK");
            assertEquals(rb.getString("JDlgSecSettings_60"), answer("OptionPane.okButtonText"));
            gone(w);
        } finally {
            Files.delete(cnf);
        }
    }

    @Test
    void helpOpensOnItsStartPage() throws Exception {
        new Thread(JDlgHelp::main).start();
        Window hw = TestClient.awaitWindow("obviTor Hilfe");
        JHelpContentViewer v = TestClient.find(hw, JHelpContentViewer.class, x -> true);
        // Polls up to five seconds until the viewer has any URL, then checks that it is the start
        // page.
        for (int i = 0; i < 100 && v.getCurrentURL() == null; i++)
            Thread.sleep(50);
        assertTrue(v.getCurrentURL().getPath().endsWith("/Signaturerstellung.html"), String.valueOf(v.getCurrentURL()));
    }

    @Test
    void tipsOfTheDayPageAndKeepTheAutostartFlag() throws Exception {
        Path tips = SETTINGS.resolve("tipps.txt");
        keep(tips);
        List<String> lines = Files.readAllLines(tips, Charset.defaultCharset());
        List<String> expected = new ArrayList<>();
        // Expected tips: the first line is skipped, the rest are joined with no separator and
        // split on #. For example, lines "a#b" and "#c" give a, b and c, since empty tokens are
        // dropped.
        for (StringTokenizer st = new StringTokenizer(String.join("", lines.subList(1, lines.size())), "#"); st.hasMoreTokens(); )
            expected.add(st.nextToken());
        Window w = open(TipFrame::main, "Tip des Tages");
        JPanel pane = TestClient.find(w, JPanel.class, p -> p.getBorder() instanceof TitledBorder);
        JLabel tip = TestClient.find(pane, JLabel.class, l -> true);
        // Waits up to five seconds for the border title to carry a tip number.
        for (int i = 0; i < 100 && !((TitledBorder) pane.getBorder()).getTitle().contains("Nr."); i++)
            Thread.sleep(50);
        on(() -> { }); // the tip's text is set in the same event as its title
        // The tip number is read from the title by dropping every non-digit; tips are numbered
        // from 1, hence n - 1 as the list index.
        int n = Integer.parseInt(((TitledBorder) pane.getBorder()).getTitle().replaceAll("\\D", ""));
        assertEquals(expected.get(n - 1), tip.getText());
        TestClient.press(w, "Nächster ...");
        // The next tip wraps around: with 5 tips, n = 5 gives 1 and n = 2 gives 3.
        int next = n % expected.size() + 1;
        for (int i = 0; i < 100 && !tip.getText().equals(expected.get(next - 1)); i++)
            Thread.sleep(50);
        assertEquals("Tip des Tages - Nr. " + next, ((TitledBorder) pane.getBorder()).getTitle());

        // The visible checkbox, which must start selected.
        AbstractButton autostart = TestClient.find(w, JCheckBox.class, c -> c.isShowing());
        assertTrue(autostart.isSelected());
        on(autostart::doClick);
        // Unticking writes 0 as the first character of tipps.txt, the line the expected list
        // skips; ticking again must bring the file back byte for byte.
        assertEquals('0', Files.readString(tips, Charset.defaultCharset()).charAt(0));
        on(autostart::doClick);
        assertArrayEquals(kept.get(tips), Files.readAllBytes(tips));
        TestClient.press(w, "Schließen");
        gone(w);
    }
}
