/*
 * Drives the desktop sign and verify dialogs from start to finish through their buttons. The stub
 * card signs, and a local OCSP responder answers for the card certificate. Each test opens a
 * dialog through its main, waits for it with frame, and then feeds it through run, viewerSign,
 * choose and the answer and result helpers. Those helpers wait for the next window and press its
 * buttons, so the steps must come in the order the dialogs appear. All tests share the status file
 * written by setStatus, and a test that changes it puts "good" back. The signed output is then
 * checked on its own with BouncyCastle and the JCA.
 */
package at.obviTor.secsign.admin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.obviTor.TestClient;
import at.obviTor.card.access.PinFunctionsTest;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.viewer.Viewer;

import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ocsp.OcspResponder;

/** Signing a file (JDlgSignFile) and verifying one (JDlgVerifyFile) on the desktop, through the dialogs' buttons. */
class SignVerifyFileTest {

    /**
     * Status file handed to the OCSP responder; the revoked-certificate step in the first test
     * relies on the responder answering from its current content.
     */
    static Path status;
    /**
     * Started once in start and stopped in stop, so one server serves every test of the class.
     */
    static HttpServer ocsp;

    /**
     * Fresh for each test; the PDF test's signed copy is written beside its input, so it also
     * lands here.
     */
    @TempDir
    Path dir;

    /**
     * Looks the key up in the active language bundle, so the expected texts follow the client's
     * locale instead of being fixed strings.
     */
    static String rb(String key) {
        return LangRes.getInstance().getBundle().getString(key);
    }

    /**
     * Parses the card's certificate from the stub card directory; its public key checks signatures
     * and its serial keys the OCSP status.
     */
    static X509Certificate cardCert() throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(Files.newInputStream(Path.of("stubs/card/ec/D040000017001201/C000")));
    }

    /** the responder, and the OCSP responder that the card certificate names, answering "good" */
    @BeforeAll
    static void start(@TempDir Path tmp) throws Exception {
        TestClient.startWebClient();
        status = tmp.resolve("status");
        // Written before the responder starts, so the first request already finds the card's
        // certificate marked good.
        setStatus("good");
        ocsp = OcspResponder.start(8091, Path.of("stubs/card/ca/ocsp.der"), Path.of("stubs/card/ca/ocsp.key"), status);
    }

    @AfterAll
    static void stop() {
        // A delay of 0 stops the server at once, without waiting for exchanges in progress.
        ocsp.stop(0);
    }

    /**
     * Writes one line: the serial in hexadecimal, " = ", then the status; a serial of 255 gives
     * "ff = good". Rewriting the file drops any earlier status.
     */
    static void setStatus(String s) throws Exception {
        Files.writeString(status, cardCert().getSerialNumber().toString(16) + " = " + s + "\n");
    }

    /**
     * Disposes any sign or verify dialog still showing, on the event thread and waiting for it, so
     * the next test's frame() cannot pick up a leftover window of the same type.
     */
    @AfterEach
    void closeFrames() throws Exception {
        for (Window w : Window.getWindows())
            if (w.isShowing() && (w instanceof JDlgSignFile || w instanceof JDlgVerifyFile))
                SwingUtilities.invokeAndWait(w::dispose);
    }

    /**
     * Waits up to 30 seconds for a window of the type, then pauses 200 ms so its components are in
     * place before they are searched and pressed.
     */
    static <T extends Window> T frame(Class<T> type) throws Exception {
        Window w = TestClient.awaitWindow(type::isInstance, 30000);
        Thread.sleep(200);
        return type.cast(w);
    }

    /** puts the path into the dialog's file field and presses its sign / verify button */
    static void run(Window w, Object path, String button) throws Exception {
        // The button is found by its label, then given up to 200 x 50 ms, 10 seconds, to become
        // enabled; after that the loop ends and the steps below go on regardless.
        AbstractButton b = TestClient.find(w, AbstractButton.class, x -> button.equals(x.getText()));
        for (int i = 0; i < 200 && !b.isEnabled(); i++)
            Thread.sleep(50);
        // path is an Object so that both a Path and the empty string fit; its text goes into field
        // 0, the file field.
        TestClient.type(w, 0, path.toString());
        // The click runs later on the event thread, so the test thread is not held when it opens a
        // modal dialog and can go on to answer it.
        SwingUtilities.invokeLater(b::doClick);
    }

    static JDlgVerifyFile verifyDialog() throws Exception {
        JDlgVerifyFile.main();
        return frame(JDlgVerifyFile.class);
    }

    /** chooses f in the file chooser with this title */
    static void choose(String title, File f) throws Exception {
        // Waits for the dialog with this title that holds a file chooser; selection and approval
        // run together on the event thread, selection first, so the file just set is the one
        // approved.
        Window w = PinFunctionsTest.dialog(title, JFileChooser.class);
        JFileChooser c = TestClient.find(w, JFileChooser.class, x -> true);
        SwingUtilities.invokeLater(() -> {
            c.setSelectedFile(f);
            c.approveSelection();
        });
    }

    /** presses sign in the secure viewer, then enters the PIN (null: cancels the PIN entry) */
    static void viewerSign(String pin) throws Exception {
        // The sign button has no text, so it is found by its accessible name.
        Window v = TestClient.awaitWindow(Viewer.class::isInstance, 30000);
        Thread.sleep(200);
        AbstractButton b = TestClient.find(v, AbstractButton.class, x -> rb("Viewer_70").equals(x.getAccessibleContext().getAccessibleName()));
        SwingUtilities.invokeLater(b::doClick);
        Window p = PinFunctionsTest.dialog(rb("JDlgPinEntry_10"), JPasswordField.class);
        // For null nothing is typed, and the cancel button is pressed instead of OK.
        if (pin != null)
            TestClient.type(p, 0, pin);
        PinFunctionsTest.click(p, pin == null ? rb("JDlgPinEntry_30") : rb("JDlgPinEntry_20"));
    }

    /** the text of the result dialog (ErrorDialog) with this title, closed with OK */
    static String result(String title) throws Exception {
        // The text is read before the dialog is closed, because the text area goes away with the
        // window.
        Window w = PinFunctionsTest.dialog(title, JTextArea.class);
        String text = TestClient.find(w, JTextArea.class, x -> true).getText();
        PinFunctionsTest.close(w, "OK");
        return text;
    }

    /** the same for a VerifyDetails dialog that offers the signer's certificate details */
    static String details(String title) throws Exception {
        Window w = PinFunctionsTest.dialog(title, JTextArea.class);
        assertTrue(TestClient.find(w, AbstractButton.class, x -> rb("VerifyDetails_10").equals(x.getText())) != null);
        return result(title);
    }

    static Path await(Path f) throws Exception {
        // Waits up to 10 seconds for the file to appear, then 200 ms more, since a file that
        // exists may still be being written.
        for (int i = 0; i < 200 && !Files.exists(f); i++)
            Thread.sleep(50);
        Thread.sleep(200);
        return f;
    }

    /** the card signed the signed attributes, and their message digest is the content's (no content-type attribute: checked by hand) */
    static void assertSignedByTheCard(CMSSignedData cms, byte[] content) throws Exception {
        // Only the first signer is checked: its signature over the DER of the signed attributes is
        // verified with the card's public key, without relying on a content-type attribute.
        SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
        Signature v = Signature.getInstance("SHA256withECDSA");
        v.initVerify(cardCert());
        v.update(si.getEncodedSignedAttributes());
        assertTrue(v.verify(si.getSignature()));
        // The messageDigest attribute's single value must equal the SHA-256 of the given content,
        // which ties the signature to exactly those bytes.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(content), ASN1OctetString.getInstance(
                si.getSignedAttributes().get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0)).getOctets());
    }

    /** a copy of f with the first occurrence of from replaced by to (same length) */
    static Path alter(Path f, String name, String from, String to) throws Exception {
        // ISO-8859-1 maps each byte to one char and back, so binary PDF or DER bytes come through
        // unchanged apart from the replacement.
        String s = new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1);
        // replaceFirst takes from as a regular expression, and the texts used contain no special
        // characters. Keeping the length keeps DER lengths and PDF offsets valid, so the file
        // still parses and the change shows as altered content.
        return Files.write(f.resolveSibling(name), s.replaceFirst(from, to).getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    void signsATextFileWithTheCardAndVerifiesTheSig() throws Exception {
        // ISO-8859-1, the same mapping alter uses, so "Welt" inside the signature file matches
        // these bytes.
        byte[] text = "Hallo Welt\n".getBytes(StandardCharsets.ISO_8859_1);
        Path txt = Files.write(dir.resolve("a.txt"), text), out = Files.createDirectory(dir.resolve("out"));
        // The file is given on the command line, so the test presses sign without typing a path.
        JDlgSignFile.main(new String[] {txt.toString()});
        JDlgSignFile s = frame(JDlgSignFile.class);
        TestClient.press(s, rb("JDlgSignFile_70"));
        viewerSign("123456");
        // The output directory is chosen after the PIN, and the signature is expected there under
        // the input name plus ".sig".
        choose(rb("JDlgSignFile_250"), out.toFile());
        Path sig = out.resolve("a.txt.sig");
        // The success message quotes the signature path between two fixed texts.
        assertEquals(rb("JDlgSignFile_220") + sig + rb("JDlgSignFile_230"), PinFunctionsTest.answer(rb("MsgBox_10")));
        // The .sig holds an encapsulating CMS, so its signed content must be the original text.
        CMSSignedData cms = new CMSSignedData(Files.readAllBytes(sig));
        assertArrayEquals(text, (byte[]) cms.getSignedContent().getContent());
        // as standard CMS verifiers check it: content type and message digest among the signed attributes
        assertTrue(cms.getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(cardCert())));

        // altered content: invalid, with the signer's certificate details
        JDlgVerifyFile v = verifyDialog();
        // "welt" replaces "Welt" inside the embedded content, which leaves the CMS readable but no
        // longer matching its signature.
        run(v, alter(sig, "b.txt.sig", "Welt", "welt"), rb("JDlgVerifyFile_40"));
        assertTrue(details(rb("JDlgVerifyFile_270")).startsWith(rb("JDlgVerifyFile_280")));
        // valid: the signed content is offered for saving
        run(v, sig, rb("JDlgVerifyFile_40"));
        // Checks the text of the offer to save the content and answers it with Yes.
        assertEquals(rb("JDlgVerifyFile_300"), PinFunctionsTest.answer(rb("JDlgVerifyFile_180"), JOptionPane.YES_OPTION));
        // The chooser's title ends with the original file name and a closing parenthesis.
        choose(rb("JDlgVerifyFile_320") + "a.txt)", out.resolve("copy.txt").toFile());
        assertArrayEquals(text, Files.readAllBytes(await(out.resolve("copy.txt"))));
        // a revoked certificate
        try {
            // Marks the certificate revoked with a time; the finally block restores "good" so a
            // failure here cannot leak the status into other tests.
            setStatus("revoked 2025-06-01T00:00:00Z");
            run(v, sig, rb("JDlgVerifyFile_40"));
            assertTrue(details(rb("JDlgVerifyFile_270")).startsWith(rb("JDlgVerifyFile_290")));
        } finally {
            setStatus("good");
        }
    }

    /** the signed bytes of the PDF's only signature (its byte range) and its CMS */
    static CMSSignedData pdfSignature(Path pdf, ByteArrayOutputStream signedBytes) throws Exception {
        // The byte range is read as pairs of offset and length, and each piece of the file is
        // appended in order to signedBytes.
        byte[] all = Files.readAllBytes(pdf);
        AcroFields fields = new PdfReader(all).getAcroFields();
        PdfDictionary v = fields.getSignatureDictionary(fields.getSignatureNames().get(0));
        PdfArray range = v.getAsArray(PdfName.BYTERANGE);
        for (int i = 0; i < range.size(); i += 2)
            signedBytes.write(all, range.getAsNumber(i).intValue(), range.getAsNumber(i + 1).intValue());
        // /Contents is a hex string padded with zeros; getOriginalBytes gives its raw bytes, and
        // ASN1InputStream reads only the first DER object, so the padding is ignored.
        return new CMSSignedData(ContentInfo.getInstance(new ASN1InputStream(v.getAsString(PdfName.CONTENTS).getOriginalBytes()).readObject()));
    }

    @Test
    void signsAPdfThroughTheResponderAndVerifiesIt() throws Exception {
        Path pdf = dir.resolve("a.pdf");
        com.itextpdf.text.Document d = new com.itextpdf.text.Document();
        // Compression level 0 keeps "Hallo Welt" readable in the content stream, so alter can find
        // and change it in the file.
        PdfWriter.getInstance(d, Files.newOutputStream(pdf)).setCompressionLevel(0);
        d.open();
        d.add(new Paragraph("Hallo Welt"));
        d.close();
        JDlgSignFile.main(new String[] {pdf.toString()});
        JDlgSignFile s = frame(JDlgSignFile.class);
        TestClient.press(s, rb("JDlgSignFile_70"));
        viewerSign("123456");
        // A PDF needs no file chooser: the signed copy is written beside the input as a_sig.pdf.
        assertEquals(rb("JDlgSignFile_150"), PinFunctionsTest.answer(rb("MsgBox_10")));
        Path signed = dir.resolve("a_sig.pdf");
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // content collects the bytes of the byte range, which the card must have signed.
        assertSignedByTheCard(pdfSignature(signed, content), content.toByteArray());
        // the responder refuses when the viewer is closed: reported as an error, not as success
        run(s, pdf, rb("JDlgSignFile_70"));
        Window w = TestClient.awaitWindow(Viewer.class::isInstance, 30000);
        Thread.sleep(200);
        PinFunctionsTest.click(w, rb("Viewer_20"));
        // answer waits for the MsgBox_20 box and closes it; reaching it shows that the closed
        // viewer was reported as an error.
        PinFunctionsTest.answer(rb("MsgBox_20"));

        JDlgVerifyFile v = verifyDialog();
        run(v, signed, rb("JDlgVerifyFile_40"));
        assertEquals(rb("JDlgVerifyFile_340"), details(rb("JDlgVerifyFile_180")));
        // A file name containing "&" must give the same valid result.
        run(v, Files.copy(signed, dir.resolve("R&D.pdf")), rb("JDlgVerifyFile_40"));
        assertEquals(rb("JDlgVerifyFile_340"), details(rb("JDlgVerifyFile_180")));
        run(v, alter(signed, "b.pdf", "Hallo Welt", "Hallo welt"), rb("JDlgVerifyFile_40"));
        // An altered PDF gets a plain result dialog, so result is used here instead of details.
        assertEquals(rb("JDlgVerifyFile_330"), result(rb("JDlgVerifyFile_150")));
    }

    @Test
    void verifiesAnXmlSignatureOfTheResponder() throws Exception {
        // sendXml blocks until the response arrives, and that needs the viewer and PIN answered on
        // this thread, so it runs on its own thread.
        FutureTask<String> t = new FutureTask<>(() -> TestClient.sendXml("<?xml version='1.0' encoding='UTF-8'?>"
                + "<sl:CreateXMLSignatureRequest xmlns:sl='http://www.buergerkarte.at/namespaces/securitylayer/1.2#'>"
                + "<sl:KeyboxIdentifier>SecureSignatureKeypair</sl:KeyboxIdentifier><sl:DataObjectInfo Structure='enveloping'>"
                + "<sl:DataObject><sl:XMLContent>Hallo Welt</sl:XMLContent></sl:DataObject><sl:TransformsInfo>"
                + "<sl:FinalDataMetaInfo><sl:MimeType>text/plain</sl:MimeType></sl:FinalDataMetaInfo></sl:TransformsInfo>"
                + "</sl:DataObjectInfo></sl:CreateXMLSignatureRequest>"));
        new Thread(t).start();
        viewerSign("123456");
        String xml = t.get(60, TimeUnit.SECONDS);
        // Cuts the dsig:Signature element out of the response, up to the closing sl12 tag, and
        // writes it to a file of its own.
        Path signed = Files.writeString(dir.resolve("a.xml"), xml.substring(xml.indexOf("<dsig:Signature"), xml.indexOf("</sl12:")));
        JDlgVerifyFile v = verifyDialog();
        run(v, signed, rb("JDlgVerifyFile_40"));
        // Verifying XML opens the viewer first, and closing it lets the result details appear.
        Window w = TestClient.awaitWindow(Viewer.class::isInstance, 30000);
        Thread.sleep(200);
        PinFunctionsTest.click(w, rb("Viewer_20"));
        assertEquals(rb("JDlgVerifyFile_190"), details(rb("JDlgVerifyFile_180")));
        run(v, alter(signed, "b.xml", "Hallo Welt", "Hallo welt"), rb("JDlgVerifyFile_40"));
        assertEquals(rb("JDlgVerifyFile_160"), details(rb("JDlgVerifyFile_150")));
    }

    /** cancelled PIN, missing / no / too large file */
    @Test
    void signErrors() throws Exception {
        Path txt = Files.writeString(dir.resolve("a.txt"), "Hallo Welt\n");
        JDlgSignFile.main(new String[] {txt.toString()});
        JDlgSignFile s = frame(JDlgSignFile.class);
        TestClient.press(s, rb("JDlgSignFile_70"));
        // With the PIN entry cancelled, the message box text must start with the card message.
        viewerSign(null);
        assertTrue(PinFunctionsTest.answer(rb("MsgBox_10")).startsWith(rb("SCardMSG_220")));
        // A path that does not exist.
        run(s, dir.resolve("none.txt"), rb("JDlgSignFile_70"));
        assertEquals(rb("JDlgSignFile_170"), result(rb("JDlgSignFile_160")));
        // An empty file field.
        run(s, "", rb("JDlgSignFile_70"));
        assertEquals(rb("JDlgSignFile_190"), result(rb("JDlgSignFile_180")));
        // 2,100,000 zero bytes are refused as too large.
        run(s, Files.write(dir.resolve("big.txt"), new byte[2100000]), rb("JDlgSignFile_70"));
        assertEquals(rb("JDlgSignFile_140"), result(rb("JDlgSignFile_130")));
    }

    /** missing / no file, unsupported kind, unreadable .sig and .xml */
    @Test
    void verifyErrors() throws Exception {
        JDlgVerifyFile v = verifyDialog();
        run(v, dir.resolve("none.sig"), rb("JDlgVerifyFile_40"));
        assertEquals(rb("JDlgVerifyFile_240"), result(rb("JDlgVerifyFile_230")));
        run(v, "", rb("JDlgVerifyFile_40"));
        assertEquals(rb("JDlgVerifyFile_260"), result(rb("JDlgVerifyFile_250")));
        // A .txt file is a kind the verify dialog does not handle.
        run(v, Files.writeString(dir.resolve("a.txt"), "Hallo"), rb("JDlgVerifyFile_40"));
        assertEquals(rb("JDlgVerifyFile_220"), result(rb("JDlgVerifyFile_210")));
        // A .sig that is not CMS ends in an error message box, not in a result dialog.
        run(v, Files.writeString(dir.resolve("a.sig"), "Hallo"), rb("JDlgVerifyFile_40"));
        assertTrue(PinFunctionsTest.answer(rb("MsgBox_20")).startsWith(rb("SLMsg_10")));
        // A .xml file whose content is not XML.
        run(v, Files.writeString(dir.resolve("a.xml"), "Hallo"), rb("JDlgVerifyFile_40"));
        assertEquals(rb("JDlgVerifyFile_110"), result(rb("JDlgVerifyFile_100")));
    }
}
