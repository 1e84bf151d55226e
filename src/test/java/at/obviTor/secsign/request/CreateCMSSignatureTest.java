/*
 * Sends Security Layer CreateCMSSignatureRequests to the running responder from a background
 * thread. Meanwhile the test thread answers the secure viewer and PIN dialog that the request
 * opens, and then checks the returned CMS or signed PDF with BouncyCastle and iText. The card is
 * chosen through the obvitor.card system property: the EC card by default, while withCard switches
 * to the RSA card or a copy with another hash setting and then restores the EC card. Helpers build
 * requests, pull the Base64 signature or error code out of the response text, and verify
 * signatures over enveloped, detached or PDF byte-range content. closeDialogs clears windows a
 * failed test left open.
 */
package at.obviTor.secsign.request;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.obviTor.TestClient;
import at.obviTor.secsign.admin.JDlgPinEntry;
import at.obviTor.secsign.responder.ObviTorConf;
import at.obviTor.secsign.viewer.Viewer;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.OtherSigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CreateCMSSignatureRequest (HS_1.0, SL 1.1/1.2; CMS and PDF) through the running responder, dialogs answered as a user would. */
class CreateCMSSignatureTest {

    static final String SL12 = "http://www.buergerkarte.at/namespaces/securitylayer/1.2#";
    static final String SL10 = "http://www.buergerkarte.at/namespaces/securitylayer/20020225#";
    /**
     * Read once from obvitor.card when the class loads; withCard puts this value back after each
     * switch.
     */
    static final String EC = System.getProperty("obvitor.card");
    /**
     * The RSA card sits in the directory "rsa" beside the EC card's directory.
     */
    static final String RSA = new File(EC).getParent() + "/rsa";
    /**
     * Handed to the verifier builder as an object, so it need not be registered with Security.
     */
    static final BouncyCastleProvider BC = new BouncyCastleProvider();
    static final byte[] TEXT = "Hallo Welt".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path dir;

    /**
     * Structure is "enveloping" or "detached", and ns picks the SL 1.2 or 1.1 namespace; the tests
     * check that the response uses the matching prefix.
     */
    static String request(String ns, String structure, String keybox, String mime, String content) {
        return "<sl:CreateCMSSignatureRequest xmlns:sl=\"" + ns + "\" Structure=\"" + structure + "\"><sl:KeyboxIdentifier>" + keybox
                + "</sl:KeyboxIdentifier><sl:DataObject><sl:MetaInfo><sl:MimeType>" + mime + "</sl:MimeType></sl:MetaInfo>"
                + content + "</sl:DataObject></sl:CreateCMSSignatureRequest>";
    }

    static String base64(byte[] data) {
        return "<sl:Content><sl:Base64Content>" + Base64.getEncoder().encodeToString(data) + "</sl:Base64Content></sl:Content>";
    }

    /**
     * toUri gives a file: URI, so the content is read from disk instead of being carried in the
     * request.
     */
    static String reference(Path file) {
        return "<sl:Content Reference=\"" + file.toUri() + "\"/>";
    }

    /**
     * sendXml blocks until the responder answers, and that needs the dialogs answered on the test
     * thread, so it runs on a thread of its own.
     */
    static FutureTask<String> send(String xml) throws Exception {
        TestClient.startWebClient();
        FutureTask<String> f = new FutureTask<>(() -> TestClient.sendXml(xml));
        new Thread(f).start();
        return f;
    }

    /**
     * Waits at most 60 seconds, so a dialog that is never answered ends in a TimeoutException
     * instead of a hang.
     */
    static String answer(FutureTask<String> f) throws Exception {
        return f.get(60, TimeUnit.SECONDS);
    }

    static Window viewer() throws Exception {
        return TestClient.awaitWindow(w -> w instanceof Viewer, 30000);
    }

    /** clicks a button (the viewer's sign and cancel buttons carry only icons: found by accessible name) */
    static void click(Window w, String name) throws Exception {
        // The 200 ms pause lets a window that has just opened lay out its buttons; only showing
        // buttons count, so one hidden by the current view is never pressed.
        Thread.sleep(200);
        AbstractButton b = TestClient.find(w, AbstractButton.class, x -> x.isShowing()
                && (name.equals(x.getText()) || name.equals(x.getAccessibleContext().getAccessibleName())));
        SwingUtilities.invokeLater(b::doClick);
    }

    /** presses a button until its modal dialog is gone: a press made as the dialog shows can get lost */
    static void press(Window w, String name) throws Exception {
        // At most three clicks, each followed by up to 100 x 50 ms, 5 seconds, of waiting for the
        // window to hide; a window already gone gets no click.
        for (int i = 0; i < 3 && w.isShowing(); i++) {
            click(w, name);
            for (int j = 0; j < 100 && w.isShowing(); j++)
                Thread.sleep(50);
        }
    }

    /** answers the PIN dialog with the PIN, or cancels it for null */
    static void pin(String pin) throws Exception {
        Window p = TestClient.awaitWindow("PIN Eingabe");
        if (pin != null)
            TestClient.type(p, 0, pin);
        press(p, pin == null ? "Abbrechen" : "OK");
    }

    /** signs in the viewer and gives the PIN */
    static void sign() throws Exception {
        click(viewer(), "Signieren"); // the PIN dialog opens from the viewer, which stays open behind it
        pin("123456");
    }

    /** closes what a failed test left open, so that the responder is free for the next request */
    @AfterEach
    void closeDialogs() throws Exception {
        // Sends a window-closing event, as the title bar's close button would, instead of
        // disposing, so the window's own close handling runs; invokeLater does not wait for it.
        for (Window w : Window.getWindows())
            if (w.isShowing() && (w instanceof Viewer || w instanceof JDlgPinEntry))
                SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
    }

    static byte[] cms(String response) {
        // The response is the failure message, so an error answer shows in full.
        assertTrue(response.contains("CreateCMSSignatureResponse"), response);
        // Takes the text between the first "CMSSignature>" and the next "</", whatever the prefix,
        // drops whitespace such as line breaks in the Base64, and decodes it.
        return Base64.getDecoder().decode(response.replaceAll("(?s).*?CMSSignature>([^<]*)</.*", "$1").replaceAll("\\s", ""));
    }

    static String code(String response) {
        // Takes the digits of the first element named Code or ErrorCode, so
        // "<sl:ErrorCode>6001</sl:ErrorCode>" gives "6001"; a response without such an element is
        // returned whole, so the assertion shows it.
        return response.replaceAll("(?s).*?(?:Error)?Code>(\\d+)<.*", "$1");
    }

    static <T> T withCard(String card, Callable<T> job) throws Exception {
        // Set before the job sends its requests and reset in finally, even when the job throws.
        System.setProperty("obvitor.card", card);
        try {
            return job.call();
        } finally {
            System.setProperty("obvitor.card", EC);
        }
    }

    /** a copy of a card whose reader hashes with another algorithm */
    Path cardWithHash(String card, int hash) throws Exception {
        // The copy is named after the card directory plus the hash, such as "rsa1", inside the
        // test's temporary directory.
        Path copy = dir.resolve(new File(card).getName() + hash);
        try (Stream<Path> files = Files.walk(Path.of(card))) {
            // Files.walk lists the root and each directory before its content, so copying a
            // directory first creates it empty and its files then land in it.
            for (Path f : (Iterable<Path>) files::iterator)
                Files.copy(f, copy.resolve(Path.of(card).relativize(f).toString()));
        }
        Path props = copy.resolve("card.properties");
        // Only the text "hash=2" is replaced; a properties file without it stays as it was.
        Files.writeString(props, Files.readString(props).replace("hash=2", "hash=" + hash));
        return copy;
    }

    /** verifies the signature with BouncyCastle (over detached content if given) and returns its signer */
    static SignerInformation verify(byte[] cms, byte[] detached) throws Exception {
        // Detached signatures get their content from outside; otherwise the content must be
        // encapsulated in the CMS.
        CMSSignedData sd = detached == null ? new CMSSignedData(cms) : new CMSSignedData(new CMSProcessableByteArray(detached), cms);
        SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
        // The signer's certificate must be embedded in the CMS, where it is matched by the signer
        // identifier.
        X509CertificateHolder cert = (X509CertificateHolder) sd.getCertificates().getMatches(si.getSID()).iterator().next();
        assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert)));
        return si;
    }

    static byte[] pdf(String xmp) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document d = new Document();
        PdfWriter w = PdfWriter.getInstance(d, out);
        // The XMP bytes become the document metadata; the PDF/A test uses them to declare
        // PDF/A-1b.
        if (xmp != null)
            w.setXmpMetadata(xmp.getBytes(StandardCharsets.UTF_8));
        d.open();
        d.add(new Paragraph("Vertrag"));
        d.close();
        return out.toByteArray();
    }

    /** verifies the (only) signature of a signed PDF with BouncyCastle over its byte range */
    static SignerInformation verifyPdf(PdfReader r, byte[] signed) throws Exception {
        AcroFields af = r.getAcroFields();
        PdfDictionary v = af.getSignatureDictionary(af.getSignatureNames().get(0));
        PdfArray br = v.getAsArray(PdfName.BYTERANGE);
        ByteArrayOutputStream covered = new ByteArrayOutputStream();
        // Reads exactly the first two offset and length pairs, the pieces before and after
        // /Contents.
        for (int i = 0; i < 4; i += 2)
            covered.write(signed, br.getAsNumber(i).intValue(), br.getAsNumber(i + 1).intValue());
        // /Contents holds the DER signature followed by the zeros that fill the reserved space
        return verify(new ASN1InputStream(v.getAsString(PdfName.CONTENTS).getOriginalBytes()).readObject().getEncoded(), covered.toByteArray());
    }

    @Test
    void cmsEnvelopingOfBase64ContentOnEcCard() throws Exception {
        TestClient.startWebClient();
        // Kept so that the test can check afterwards that System.err is the same stream as before.
        PrintStream err = System.err;
        FutureTask<String> r = send(request(SL12, "enveloping", "SecureSignatureKeypair", "text/plain;charset=UTF-8", base64(TEXT)));
        sign();
        byte[] cms = cms(answer(r));
        SignerInformation si = verify(cms, null);
        CMSSignedData sd = new CMSSignedData(cms);
        assertArrayEquals(TEXT, (byte[]) sd.getSignedContent().getContent());
        // SHA-256 as the digest algorithm and ecdsa-with-SHA256 as the signature algorithm.
        assertEquals("2.16.840.1.101.3.4.2.1", si.getDigestAlgOID());
        assertEquals("1.2.840.10045.4.3.2", si.getEncryptionAlgOID());
        // The content-hint attribute's first field carries the MIME type given in the request.
        ASN1Sequence hint = (ASN1Sequence) si.getSignedAttributes().get(new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.4")).getAttrValues().getObjectAt(0);
        assertEquals("text/plain;charset=UTF-8", ASN1UTF8String.getInstance(hint.getObjectAt(0)).getString());
        X509CertificateHolder cert = (X509CertificateHolder) sd.getCertificates().getMatches(si.getSID()).iterator().next();
        // The other-signing-certificate attribute's first entry holds the SHA-1 hash of the
        // embedded certificate and that certificate's serial number.
        OtherSigningCertificate ess = OtherSigningCertificate.getInstance(si.getSignedAttributes()
                .get(new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.19")).getAttrValues().getObjectAt(0));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()), ess.getCerts()[0].getCertHash());
        assertEquals(cert.getSerialNumber(), ess.getCerts()[0].getIssuerSerial().getSerial().getValue());
        assertSame(err, System.err); // the request puts back the error stream it wrapped
    }

    @Test
    void cmsDetachedOfReferenceOnRsaCardSl11() throws Exception {
        Path file = Files.write(dir.resolve("data.txt"), TEXT);
        String resp = withCard(RSA, () -> {
            FutureTask<String> r = send(request(SL10, "detached", "CertifiedKeypair", "text/plain", reference(file)));
            pin("123456"); // this card has no secure viewer
            return answer(r);
        });
        // An SL 1.1 request is answered with the sl10 prefix.
        assertTrue(resp.contains("sl10:CreateCMSSignatureResponse"), resp);
        byte[] cms = cms(resp);
        // sha256WithRSAEncryption, checked over the text given as detached content.
        assertEquals("1.2.840.113549.1.1.11", verify(cms, TEXT).getEncryptionAlgOID());
        // Detached, so the CMS carries no content of its own.
        assertNull(new CMSSignedData(cms).getSignedContent());
    }

    @Test
    void hs10CmsOnRsaCard() throws Exception {
        String resp = withCard(RSA, () -> {
            // An HS_1.0 request has no namespace and carries its data as plain Base64 text inside
            // DataObject.
            FutureTask<String> r = send("<CreateCMSSignatureRequest Version=\"HS_1.0\"><KeyboxIdentifier>safe</KeyboxIdentifier>"
                    + "<DataObjectInfos Structure=\"enveloping\"><DataObjectInfo><DataObject>" + Base64.getEncoder().encodeToString(TEXT)
                    + "</DataObject><InputDataMetaInfo><MimeType>text/plain</MimeType></InputDataMetaInfo></DataObjectInfo></DataObjectInfos>"
                    + "</CreateCMSSignatureRequest>");
            sign();
            return answer(r);
        });
        // The response element carries no prefix.
        assertTrue(resp.contains("<CreateCMSSignatureResponse>"), resp);
        byte[] cms = cms(resp);
        SignerInformation si = verify(cms, null);
        assertEquals("2.16.840.1.101.3.4.2.1", si.getDigestAlgOID()); // the card's hash algorithm
        CMSSignedData sd = new CMSSignedData(cms);
        assertArrayEquals(TEXT, (byte[]) sd.getSignedContent().getContent());
        X509CertificateHolder cert = (X509CertificateHolder) sd.getCertificates().getMatches(si.getSID()).iterator().next();
        // The ESS signing-certificate attribute, whose certificate hash is the SHA-1 of the
        // embedded certificate.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()), SigningCertificate.getInstance(si.getSignedAttributes()
                .get(new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.12")).getAttrValues().getObjectAt(0)).getCerts()[0].getCertHash());
    }

    /** the card's hash algorithm picks digest and signature algorithm: SHA-1 (RSA) and RIPEMD-160 (plain ECDSA) */
    @Test
    void cardHashAlgorithmChoosesTheAlgorithms() throws Exception {
        // hash=1 on the RSA card must give SHA-1; only the PIN is answered, as this card has no
        // viewer.
        String rsa = withCard(cardWithHash(RSA, 1).toString(), () -> {
            FutureTask<String> r = send(request(SL12, "detached", "SecureSignatureKeypair", "text/plain", base64(TEXT)));
            pin("123456");
            return answer(r);
        });
        assertEquals("1.3.14.3.2.26", verify(cms(rsa), TEXT).getDigestAlgOID());
        // hash=3 on the EC card must give RIPEMD-160 with plain ECDSA, and here the viewer opens,
        // so sign() is used.
        String ec = withCard(cardWithHash(EC, 3).toString(), () -> {
            FutureTask<String> r = send(request(SL12, "detached", "SecureSignatureKeypair", "text/plain", base64(TEXT)));
            sign();
            return answer(r);
        });
        SignerInformation si = verify(cms(ec), TEXT);
        assertEquals("1.3.36.3.2.1", si.getDigestAlgOID());
        // The OID of plain-format ECDSA with RIPEMD-160.
        assertEquals("0.4.0.127.0.7.1.1.4.1.6", si.getEncryptionAlgOID());
    }

    @Test
    void pdfByFileReferenceIsSignedBesideTheOriginal() throws Exception {
        byte[] original = pdf(null);
        // Written to a file and sent by reference, so the signed copy is written beside it.
        Path file = Files.write(dir.resolve("vertrag.pdf"), original);
        FutureTask<String> r = send(request(SL12, "detached", "SecureSignatureKeypair", "application/pdf", reference(file)));
        sign();
        String response = answer(r);
        assertTrue(response.contains("sl12:CreateCMSSignatureResponse"));
        // Named like the input, with "_sig" before ".pdf".
        byte[] signed = Files.readAllBytes(dir.resolve("vertrag_sig.pdf"));
        assertArrayEquals(signed, cms(response)); // the signed PDF is also in the response
        PdfReader pr = new PdfReader(signed);
        assertEquals("1.2.840.10045.4.3.2", verifyPdf(pr, signed).getEncryptionAlgOID());
        // The signature's byte range reaches the end of the file, so nothing was appended after
        // signing.
        assertTrue(pr.getAcroFields().signatureCoversWholeDocument(pr.getAcroFields().getSignatureNames().get(0)));
        // The original file keeps its bytes.
        assertArrayEquals(original, Files.readAllBytes(file));
    }

    /** a PDF/A given as Base64Content, the icon placed as configured, saved where the user names it in the viewer */
    @Test
    void pdfaOfBase64ContentWithConfiguredIcon() throws Exception {
        Path icon = dir.resolve("icon.gif");
        // A black GIF of 40 x 16 pixels serves as the signature icon.
        ImageIO.write(new BufferedImage(40, 16, BufferedImage.TYPE_INT_RGB), "gif", icon.toFile());
        ObviTorConf conf = ObviTorConf.getInstance();
        // The old settings are kept and put back in finally, since the configuration is a shared
        // instance that later requests read.
        Object[] old = {conf.getPDFPosX(), conf.getPDFPosY(), conf.getPDFIconWidth(), conf.getPDFIconHeight(), conf.getPDFIconPath(), conf.isPDFIconVisible()};
        conf.setPDFPosX(-10);
        conf.setPDFPosY(-15);
        conf.setPDFIconWidth(60);
        conf.setPDFIconHeight(25);
        conf.setPDFIconPath(icon.toString());
        conf.setPDFIconVisible(true);
        Path out = dir.resolve("signiert.pdf");
        String xmp = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\" pdfaid:part=\"1\" pdfaid:conformance=\"B\"/>"
                + "</rdf:RDF></x:xmpmeta>";
        try {
            FutureTask<String> r = send(request(SL12, "detached", "SecureSignatureKeypair", "application/pdf", base64(pdf(xmp))));
            Window v = viewer();
            SwingUtilities.invokeAndWait(() -> {
                // Clicks the viewer's first check box and puts the output path into its first
                // showing, enabled text field, on the event thread and waiting until both are done
                // before signing.
                TestClient.find(v, JCheckBox.class, c -> true).doClick();
                TestClient.find(v, JTextField.class, t -> t.isShowing() && t.isEnabled()).setText(out.toString());
            });
            sign();
            assertTrue(answer(r).contains("sl12:CreateCMSSignatureResponse"));
        } finally {
            conf.setPDFPosX((Integer) old[0]);
            conf.setPDFPosY((Integer) old[1]);
            conf.setPDFIconWidth((Integer) old[2]);
            conf.setPDFIconHeight((Integer) old[3]);
            conf.setPDFIconPath((String) old[4]);
            conf.setPDFIconVisible((Boolean) old[5]);
        }
        byte[] signed = Files.readAllBytes(out);
        PdfReader pr = new PdfReader(signed);
        verifyPdf(pr, signed);
        String name = pr.getAcroFields().getSignatureNames().get(0);
        // 10 mm from the right and 15 mm from the bottom edge of the A4 page, 60 x 25 mm
        AcroFields.FieldPosition at = pr.getAcroFields().getFieldPositions(name).get(0);
        // At 72 points per inch, 10 mm is 28.3 points, so right = 595.3 - 28.3 ≈ 567 and left =
        // 567 - 170.1 (60 mm) ≈ 397; bottom = 42.5 (15 mm) ≈ 43 and top = 42.5 + 70.9 (25 mm) ≈
        // 113, each within 0.5.
        assertArrayEquals(new float[] {1, 397, 43, 567, 113}, new float[] {at.page, at.position.getLeft(), at.position.getBottom(),
                at.position.getRight(), at.position.getTop()}, 0.5f);
        // The first output intent must be of subtype GTS_PDFA1, and the XMP metadata must survive
        // signing.
        PdfDictionary intent = pr.getCatalog().getAsArray(PdfName.OUTPUTINTENTS).getAsDict(0);
        assertEquals(PdfName.GTS_PDFA1, intent.getAsName(PdfName.S));
        assertFalse(new String(pr.getMetadata(), StandardCharsets.UTF_8).isEmpty());
    }

    @Test
    void errorBranches() throws Exception {
        // the user closes the secure viewer
        FutureTask<String> r = send(request(SL12, "enveloping", "SecureSignatureKeypair", "text/plain", base64(TEXT)));
        // The viewer is closed without signing, so no PIN dialog follows.
        press(viewer(), "Schliessen");
        assertEquals("6001", code(answer(r)));
        // the user cancels the PIN entry, or gives a wrong PIN
        String[] rsa = withCard(RSA, () -> {
            FutureTask<String> c = send(request(SL12, "enveloping", "SecureSignatureKeypair", "text/plain", base64(TEXT)));
            pin(null);
            String cancelled = answer(c);
            FutureTask<String> w = send(request(SL12, "enveloping", "SecureSignatureKeypair", "text/plain", base64(TEXT)));
            // A wrong PIN; the answer states the remaining tries in its text.
            pin("654321");
            return new String[] {cancelled, answer(w)};
        });
        assertEquals("6001", code(rsa[0]));
        assertEquals("6901", code(rsa[1]));
        assertTrue(rsa[1].contains("noch 2 Versuche"), rsa[1]);
        // a key box the card does not have; data that cannot be read
        assertEquals("1910", code(answer(send(request(SL12, "enveloping", "Unbekannt", "text/plain", base64(TEXT))))));
        // A missing referenced file gives the same code for plain data and for a PDF.
        assertEquals("4003", code(answer(send(request(SL12, "detached", "SecureSignatureKeypair", "text/plain", reference(dir.resolve("fehlt.txt")))))));
        assertEquals("4003", code(answer(send(request(SL12, "detached", "SecureSignatureKeypair", "application/pdf", reference(dir.resolve("fehlt.pdf")))))));
    }
}
