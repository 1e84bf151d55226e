/*
 * Creates CMS and PDF signatures with copies of the stub cards through the responder, then
 * verifies them in the SL 1.2, SL 1.1 and HS_1.0 request forms and checks the signature and
 * certificate check codes. One OCSP responder serves the whole class and answers from a status
 * file that status rewrites, so tests that set a revocation restore good in finally. create points
 * obvitor.card at a card copy and supplies the PIN through the pin pad. send watches for the
 * viewer and presses a named button so requests can finish. The card property and the viewed flag
 * are static, so the tests rely on running one after another.
 */
package at.obviTor.secsign.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.obviTor.TestClient;
import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.secsign.responder.ObviTorConf;
import at.obviTor.secsign.viewer.Viewer;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.NodeList;

/** VerifyCMSSignatureRequest (HS_1.0, SL 1.1, 1.2) and VerifyPDFSignatureRequest on signatures of both cards. */
class VerifySignatureTest {

    static final String SL12 = "xmlns:sl=\"http://www.buergerkarte.at/namespaces/securitylayer/1.2#\"";
    static final String SL11 = "xmlns:sl=\"http://www.buergerkarte.at/namespaces/securitylayer/20020831#\" "
            + "xmlns:sl10=\"http://www.buergerkarte.at/namespaces/securitylayer/20020225#\"";
    /**
     * The tests produce altered data by appending "!" to these bytes.
     */
    static final byte[] DATA = "Hallo Welt".getBytes(StandardCharsets.UTF_8);

    /**
     * A single temporary directory shared by all tests; it holds the card copies, the status file
     * and the PDFs.
     */
    @TempDir
    static Path tmp;
    static HttpServer ocsp;
    static String card;
    /**
     * Set by send when it has clicked a viewer button, and read by tests afterwards.
     */
    static boolean viewed;

    @BeforeAll
    static void start() throws Exception {
        TestClient.startWebClient();
        card = System.getProperty("obvitor.card");
        // fresh copies (the PIN counters of the cards others use stay out), one ec card hashing with RIPEMD-160
        for (String c : new String[] {"ec", "rsa", "ec"})
            try (var files = Files.walk(Path.of("stubs/card", c))) {
                // The second ec pass finds tmp/ec already present and goes to ripemd instead.
                // Targets never exist beforehand, so Files.copy without REPLACE_EXISTING creates
                // each directory in walk order.
                Path to = tmp.resolve(Files.exists(tmp.resolve(c)) ? "ripemd" : c);
                for (Path f : (Iterable<Path>) files::iterator)
                    Files.copy(f, to.resolve(Path.of("stubs/card", c).relativize(f).toString()));
            }
        Path ripemd = tmp.resolve("ripemd/card.properties");
        // Only the ripemd copy gets hash=3; the other copies keep hash=2.
        Files.writeString(ripemd, Files.readString(ripemd).replace("hash=2", "hash=3"));
        // The status file is written before the responder starts, so it exists from the first
        // query.
        status("good");
        // The port is fixed at 8091, the same one InfoboxTest uses for its template server, so the
        // two classes must not run at the same time.
        ocsp = stubs.ocsp.OcspResponder.start(8091, Path.of("stubs/card/ca/ocsp.der"), Path.of("stubs/card/ca/ocsp.key"),
                tmp.resolve("status"));
    }

    @AfterAll
    static void stop() {
        ocsp.stop(0);
        // The card property is restored here; create already restores the pin pad itself.
        System.setProperty("obvitor.card", card);
    }

    /** OCSP status of the ec card's certificate (serial 2, always good) and the rsa card's (serial 3) */
    static void status(String rsa) throws Exception {
        // Serials 02 and 03 are the X509SerialNumber values "2" and "3" that the tests assert.
        Files.writeString(tmp.resolve("status"), "02 = good\n03 = " + rsa + "\n");
    }

    static final String REVOKED = "revoked 2025-06-01T00:00:00Z";

    /** sends the request; when a viewer opens (the rsa card signs without), presses its button (accessible name) */
    static String send(String xml, String button) throws Exception {
        // The request runs in the background so the polling loop below can click the viewer
        // button.
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
            try {
                return TestClient.sendXml(xml);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        viewed = false;
        // Polls every 50 ms for at most 30 seconds. It stops once a click was issued, the answer
        // is done, or no button was asked for, in which case it does not wait at all.
        for (long end = System.currentTimeMillis() + 30000; button != null && !viewed && !answer.isDone()
                && System.currentTimeMillis() < end; Thread.sleep(50))
            for (Window w : Window.getWindows()) {
                AbstractButton b = w instanceof Viewer ? TestClient.find(w, AbstractButton.class, x -> x.isShowing()
                        && button.equals(x.getAccessibleContext().getAccessibleName())) : null;
                if (b != null && !viewed) {
                    // The click goes to the event dispatch thread, and viewed stops a second click
                    // during the same send.
                    SwingUtilities.invokeLater(b::doClick);
                    viewed = true;
                }
            }
        // Signing and OCSP checks may take time, so the wait is 120 seconds.
        return answer.get(120, TimeUnit.SECONDS);
    }

    /** CreateCMSSignatureRequest to the responder with the card's signature key, PIN on the pin pad */
    static String create(String cardName, String structure, String mimeType, String content) throws Exception {
        // The card property stays on this copy after return, so later requests without create use
        // the same card.
        System.setProperty("obvitor.card", tmp.resolve(cardName).toString());
        String pad = System.getProperty("obvitor.pinpad");
        System.setProperty("obvitor.pinpad", "123456");
        try {
            return send("<sl:CreateCMSSignatureRequest " + SL12 + " Structure=\"" + structure + "\"><sl:KeyboxIdentifier>"
                    + "SecureSignatureKeypair</sl:KeyboxIdentifier><sl:DataObject><sl:MetaInfo><sl:MimeType>" + mimeType
                    + "</sl:MimeType></sl:MetaInfo>" + content + "</sl:DataObject></sl:CreateCMSSignatureRequest>", "Signieren");
        } finally {
            // The previous pin pad value is put back, or the property is cleared if there was
            // none.
            if (pad == null)
                System.clearProperty("obvitor.pinpad");
            else
                System.setProperty("obvitor.pinpad", pad);
        }
    }

    static String cms(String cardName, String structure) throws Exception {
        String a = create(cardName, structure, "text/plain",
                "<sl:Content><sl:Base64Content>" + b64(DATA) + "</sl:Base64Content></sl:Content>");
        // Whitespace is stripped because the Base64 signature may be wrapped across lines.
        return text(a, "CMSSignature").get(0).replaceAll("\\s", "");
    }

    static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    /**
     * The namespace wildcard "*" matches the local name in any namespace, so one helper serves the
     * SL 1.1, SL 1.2 and HS responses. Matches come back in document order, and the list is empty
     * if there are none.
     */
    static List<String> text(String xml, String localName) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        NodeList l = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getElementsByTagNameNS("*", localName);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < l.getLength(); i++)
            r.add(l.item(i).getTextContent());
        return r;
    }

    static String error(String answer) {
        // Without an ErrorCode the pattern does not match and the whole answer is returned, so a
        // failing assertEquals shows the response.
        return answer.replaceAll("(?s).*ErrorCode>(\\d+)<.*", "$1");
    }

    /** "signature check code/certificate check code" */
    static String codes(String answer) throws Exception {
        // A single Code yields no slash, so "1/" means a second Code element whose text is empty.
        return String.join("/", text(answer, "Code"));
    }

    static String verifyCms(String ns, String attrs, String inner, String button) throws Exception {
        return send("<sl:VerifyCMSSignatureRequest " + ns + attrs + ">" + inner + "</sl:VerifyCMSSignatureRequest>", button);
    }

    static String dataObject12(byte[] data) {
        return "<sl:DataObject><sl:Content><sl:Base64Content>" + b64(data) + "</sl:Base64Content></sl:Content></sl:DataObject>";
    }

    @Test
    void sl12DetachedSignatureWithDataObject() throws Exception {
        String sig = "<sl:CMSSignature>" + cms("ec", "detached") + "</sl:CMSSignature>";
        // valid: the content hint (text/plain) opens the viewer, which the user closes
        String ok = verifyCms(SL12, "", sig + dataObject12(DATA), "Schliessen");
        assertTrue(viewed);
        assertEquals("0/0", codes(ok));
        assertEquals(List.of("2"), text(ok, "X509SerialNumber"));
        // the data by reference
        Path data = Files.write(tmp.resolve("data.txt"), DATA);
        assertEquals("0/0", codes(verifyCms(SL12, "", sig + "<sl:DataObject><sl:Content Reference=\"" + data.toUri()
                + "\"/></sl:DataObject>", "Schliessen")));
        // other data than signed
        assertEquals("1/", codes(verifyCms(SL12, "", sig + dataObject12("Hallo Welt!".getBytes()), null)));
        // no data for a detached signature, signer 2 of 1, no CMS at all
        String validation = String.valueOf(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(3));
        assertEquals(validation, error(verifyCms(SL12, "", sig, null)));
        // Signatories="2" names a second signer that the signature does not have.
        assertEquals(validation, error(verifyCms(SL12, " Signatories=\"2\"", sig + dataObject12(DATA), null)));
        assertEquals(String.valueOf(ErrorCodes.get_ERR_CORE_SIGNATURE_UNKNOWN_ERROR(3)),
                error(verifyCms(SL12, "", "<sl:CMSSignature>" + b64(DATA) + "</sl:CMSSignature>", null)));
    }

    @Test
    void sl11EnvelopingSignatureOfRevokedCertificate() throws Exception {
        // An enveloping signature carries its data, so no DataObject follows.
        String sig = "<sl:CMSSignature>" + cms("rsa", "enveloping") + "</sl:CMSSignature>";
        status(REVOKED);
        try {
            String revoked = verifyCms(SL11, "", sig, "Schliessen");
            // "0/4" means a valid signature check with certificate check code 4 while the rsa
            // certificate is marked revoked.
            assertEquals("0/4", codes(revoked));
            assertEquals(List.of("3"), text(revoked, "X509SerialNumber"));
            // checked at a time before the revocation
            assertEquals("0/0", codes(verifyCms(SL11, "", "<sl:DateTime>2025-03-01T12:00:00Z</sl:DateTime>" + sig, "Schliessen")));
        } finally {
            status("good");
        }
    }

    /** a detached CMS signature made with BouncyCastle and the card's key (the program's lack the content-type attribute) */
    static byte[] bcCms(String cardName, byte[] data) throws Exception {
        // The card directory supplies the certificate C000 and, in key82, the PKCS#8 private key
        // that signs here.
        Path app = tmp.resolve(cardName).resolve("D040000017001201");
        X509CertificateHolder cert = new X509CertificateHolder(Files.readAllBytes(app.resolve("C000")));
        boolean ec = cardName.equals("ec");
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build(ec ? "SHA256withECDSA" : "SHA256withRSA",
                KeyFactory.getInstance(ec ? "EC" : "RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(app.resolve("key82")))),
                cert));
        g.addCertificate(cert);
        // Passing false leaves the content out, so the result is detached.
        return g.generate(new CMSProcessableByteArray(data), false).getEncoded();
    }

    static String hs10(String cms, byte[] data) throws Exception {
        // HS_1.0 requests carry no namespace. The DateTime is the current instant truncated to
        // seconds in ISO form, and the Result elements are joined with "/".
        String a = TestClient.sendXml("<VerifyCMSSignatureRequest Version=\"HS_1.0\"><DateTime>"
                + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "</DateTime><CMSSignature>" + cms + "</CMSSignature>"
                + (data == null ? "" : "<DataObject>" + b64(data) + "</DataObject>") + "</VerifyCMSSignatureRequest>");
        return String.join("/", text(a, "Result"));
    }

    @Test
    void hs10Pkcs7Signatures() throws Exception {
        String ec = b64(bcCms("ec", DATA));
        // With data missing the signature check gives indeterminate, while the certificate check
        // stays ok.
        assertEquals("ok/ok", hs10(ec, DATA));
        assertEquals("failure/ok", hs10(ec, "Hallo Welt!".getBytes()));
        assertEquals("indeterminate/ok", hs10(ec, null));
        // a SignedData without signer
        assertEquals("failure/indeterminate", hs10(b64(new CMSSignedDataGenerator().generate(new CMSProcessableByteArray(DATA), true)
                .getEncoded()), null));
        status(REVOKED);
        try {
            assertEquals("ok/failure", hs10(b64(bcCms("rsa", DATA)), DATA));
        } finally {
            status("good");
        }
    }

    /** a PDF signed by the responder with the card (the document given by file: reference); returns the signed file */
    static Path signPdf(String cardName, Path pdf) throws Exception {
        // The responder writes the signed PDF beside the input. Four characters are cut from the
        // name for ".pdf", so "ec.pdf" becomes "ec" plus the signature suffix plus ".pdf".
        create(cardName, "detached", "application/pdf", "<sl:Content Reference=\"" + pdf.toUri() + "\"/>");
        String name = pdf.getFileName().toString();
        return pdf.resolveSibling(name.substring(0, name.length() - 4) + ObviTorConf.getInstance().getSigSuffix() + ".pdf");
    }

    static String verifyPdf(String pdfSignature) throws Exception {
        return TestClient.sendXml("<sl:VerifyPDFSignatureRequest " + SL12 + ">" + pdfSignature + "</sl:VerifyPDFSignatureRequest>");
    }

    static String b64Pdf(Path pdf) throws Exception {
        return "<sl:PDFSignature>" + b64(Files.readAllBytes(pdf)) + "</sl:PDFSignature>";
    }

    static Path newPdf(String name) throws Exception {
        Path pdf = tmp.resolve(name);
        Document d = new Document();
        PdfWriter.getInstance(d, Files.newOutputStream(pdf));
        d.open();
        d.add(new Paragraph("Vertrag"));
        d.close();
        return pdf;
    }

    @Test
    void pdfByBase64AndByReference() throws Exception {
        Path signed = signPdf("ec", newPdf("ec.pdf"));
        String ok = verifyPdf(b64Pdf(signed));
        assertEquals("0/0", codes(ok));
        // One signer gives exactly one X509Certificate element.
        assertEquals(1, text(ok, "X509Certificate").size());
        assertEquals("0/0", codes(verifyPdf("<sl:PDFSignature Reference=\"" + signed.toUri() + "\"/>")));
        // the signed document changed afterwards by an incremental update
        Path changed = tmp.resolve("changed.pdf");
        try (OutputStream os = Files.newOutputStream(changed)) {
            // Append mode (true) adds an incremental update after the signed revision. The
            // signature then no longer covers the whole file, which gives "1/".
            PdfStamper stamper = new PdfStamper(new PdfReader(Files.readAllBytes(signed)), os, '\0', true);
            HashMap<String, String> info = new HashMap<>();
            info.put("Title", "geaendert");
            stamper.setMoreInfo(info);
            stamper.close();
        }
        assertEquals("1/", codes(verifyPdf(b64Pdf(changed))));
        // ecdsa-with-RIPEMD160: the card's raw value (r||s) stays as it is
        assertEquals("0/0", codes(verifyPdf(b64Pdf(signPdf("ripemd", newPdf("ripemd.pdf"))))));
        // a PDF without signatures, a reference that cannot be read
        assertEquals(String.valueOf(ErrorCodes.get_ERR_REQUEST_SIGNATURE_VALIDATION(3)), error(verifyPdf(b64Pdf(tmp.resolve("ec.pdf")))));
        assertEquals(String.valueOf(ErrorCodes.get_ERR_NET_CANNOT_RESOLV(3)),
                error(verifyPdf("<sl:PDFSignature Reference=\"" + tmp.resolve("none.pdf").toUri() + "\"/>")));
    }

    /** adds a signature of the rsa card with iText and BouncyCastle, claiming a signing time before the revocation */
    static Path addRsaSignature(Path pdf) throws Exception {
        Path out = tmp.resolve("twice.pdf");
        try (OutputStream os = Files.newOutputStream(out)) {
            // Append mode keeps the existing ec signature intact while the second one is added.
            PdfSignatureAppearance sap = PdfStamper.createSignature(new PdfReader(Files.readAllBytes(pdf)), os, '\0', null, true)
                    .getSignatureAppearance();
            PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, new PdfName("ETSI.CAdES.detached"));
            // The claimed signing date lies before the revocation time in REVOKED.
            dic.setDate(new PdfDate(new GregorianCalendar(2025, Calendar.JANUARY, 1)));
            sap.setCryptoDictionary(dic);
            HashMap<PdfName, Integer> size = new HashMap<>();
            // 8194 reserved bytes hold the 4096 signature bytes written as hex (2 × 4096 = 8192)
            // plus the two delimiters.
            size.put(PdfName.CONTENTS, 8194);
            sap.preClose(size);
            PdfDictionary contents = new PdfDictionary();
            // getRangeStream yields exactly the bytes covered by the ByteRange, which the detached
            // CMS signs. Arrays.copyOf pads the result with zeros to the 4096 reserved bytes.
            contents.put(PdfName.CONTENTS, new PdfString(Arrays.copyOf(bcCms("rsa", sap.getRangeStream().readAllBytes()), 4096))
                    .setHexWriting(true));
            sap.close(contents);
        }
        return out;
    }

    @Test
    void pdfWithTwoSignaturesRevokedAndAltered() throws Exception {
        Path twice = addRsaSignature(signPdf("ec", newPdf("both.pdf")));
        String both = verifyPdf(b64Pdf(twice));
        // Both signatures are valid, so two certificates are reported.
        assertEquals("0/0", codes(both));
        assertEquals(2, text(both, "X509Certificate").size());
        status(REVOKED);
        try {
            // the rsa signature claims a time before the revocation: the status is checked at the requested time (now)
            String revoked = verifyPdf(b64Pdf(twice));
            assertEquals("0/4", codes(revoked));
            assertEquals(b64(Files.readAllBytes(tmp.resolve("rsa/D040000017001201/C000"))), // only the revoked one
                    String.join("", text(revoked, "X509Certificate")).replaceAll("\\s", ""));
        } finally {
            status("good");
        }
        // one byte of the signed document changed (a digit of its creation date)
        byte[] pdf = Files.readAllBytes(twice);
        String s = new String(pdf, StandardCharsets.ISO_8859_1);
        // "/CreationDate(D:2" is 17 characters long, so i points at the character right after that
        // first "2", at its first occurrence in the file.
        int i = s.indexOf("/CreationDate(D:2") + 17;
        // Swapping between '0' and '1' keeps the date a digit, so the PDF still parses while
        // signed bytes differ.
        pdf[i] = (byte) (pdf[i] == '0' ? '1' : '0');
        Files.write(twice, pdf);
        assertEquals("1/", codes(verifyPdf(b64Pdf(twice))));
    }
}
