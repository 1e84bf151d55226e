/*
 * Drives the running responder with Security Layer infobox read and update requests and answers
 * its Swing dialogs from the test thread. Each request runs on a background future through async.
 * Meanwhile answer waits for each expected window by its localized title, types a PIN or presses a
 * button, and then collects the XML reply. Tests switch the card the responder reads through the
 * obvitor.card system property and restore it in finally blocks, because later tests read the same
 * property. WebApp stands up a local HTTPS DataURL with its own certificate chain and OCSP
 * responder, so form posts can chain several requests.
 */
package at.obviTor.secsign.request;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.obviTor.TestClient;
import at.obviTor.infobox.Mandates;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.responder.WebClient;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Deque;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import stubs.ocsp.OcspResponder;

/** InfoboxRead and InfoboxUpdate through the running responder, with the user's answers given in the dialogs. */
class InfoboxTest {

    /**
     * Single quotes let the declaration be spliced into the Java string literals without escaping;
     * every request root element here carries it.
     */
    static final String SL12 = "xmlns:sl='http://www.buergerkarte.at/namespaces/securitylayer/1.2#'";
    /**
     * Resolved once at class load, so CARD keeps naming the original card directory while tests
     * repoint the property; the finally blocks restore the property from it.
     */
    static final Path CARD = Path.of(System.getProperty("obvitor.card"));
    /**
     * mandates.dat and settings/xsl.dat are read and written under this directory, the same place
     * the tests expect the responder to use.
     */
    static final Path CONFIG = Path.of(System.getProperty("obvitor.installdir"), "config");

    /** an issuer template like the one the identity link names: the compressed link as a SAML assertion */
    static final String XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
            + " xmlns:saml='urn:oasis:names:tc:SAML:1.0:assertion' xmlns:pb='http://www.buergerkarte.at/namespaces/personenbindung/20020506#'"
            + " xmlns:pr='http://reference.e-government.gv.at/namespace/persondata/20020228#'>"
            + "<xsl:template match='/pb:CompressedIdentityLink'><saml:Assertion AssertionID='{pb:AssertionID}'><pr:Person>"
            + "<pr:Identification><pr:Value><xsl:value-of select='pb:PersonData/pr:Identification/pr:Value'/></pr:Value>"
            + "<pr:Type>urn:publicid:gv.at:baseid</pr:Type></pr:Identification><pr:Name><pr:GivenName>"
            + "<xsl:value-of select='pb:PersonData/pr:Name/pr:GivenName'/></pr:GivenName></pr:Name></pr:Person>"
            + "</saml:Assertion></xsl:template></xsl:stylesheet>";

    /**
     * The domain identifier makes the responder answer with a domain-specific identifier instead
     * of the base one, which the first test checks. ContentIsXMLEntity asks for the link as XML
     * rather than Base64.
     */
    static final String IDENTITY_LINK = "<sl:InfoboxReadRequest " + SL12 + "><sl:InfoboxIdentifier>IdentityLink</sl:InfoboxIdentifier>"
            + "<sl:BinaryFileParameters ContentIsXMLEntity='true'/><sl:BoxSpecificParameters><sl:IdentityLinkDomainIdentifier>"
            + "urn:publicid:gv.at:wbpk+FN+1</sl:IdentityLinkDomainIdentifier></sl:BoxSpecificParameters></sl:InfoboxReadRequest>";

    /**
     * Dialog titles and button captions come from the same bundle, so lookups match whatever
     * locale the responder shows.
     */
    static String text(String key) {
        return LangRes.getInstance().getBundle().getString(key);
    }

    /**
     * The web client is started before the request is issued. The call then runs on the common
     * pool so the test thread stays free to operate dialogs. Checked exceptions are wrapped and
     * surface from get as an ExecutionException.
     */
    static CompletableFuture<String> async(Callable<String> request) throws Exception {
        TestClient.startWebClient();
        return CompletableFuture.supplyAsync(() -> {
            try {
                return request.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** answers the dialogs (title key, then "OK", a PIN to type, or the key of the button to press) and returns the answer */
    static String answer(CompletableFuture<String> answer, String... dialogs) throws Exception {
        // Dialog arguments come in pairs of title key and action; an odd count throws on dialogs[i
        // + 1]. With no arguments the loop is skipped and only the answer is awaited.
        for (int i = 0; i < dialogs.length; i += 2) {
            Window w = TestClient.awaitWindow(text(dialogs[i]));
            String action = dialogs[i + 1];
            // An all-digit action is a PIN: "123456" is typed into the first field, and then the
            // localized JDlgPinEntry_20 button is pressed to confirm.
            if (action.matches("\\d+")) {
                TestClient.type(w, 0, action);
                action = "JDlgPinEntry_20";
            }
            // The literal "OK" is pressed as given, while every other action is a resource key
            // that is localized first.
            TestClient.press(w, action.equals("OK") ? action : text(action));
        }
        // A response that is not back within 60 seconds fails the test with a TimeoutException.
        return answer.get(60, TimeUnit.SECONDS);
    }

    static String read(String xml, String... dialogs) throws Exception {
        return answer(async(() -> TestClient.sendXml(xml)), dialogs);
    }

    static String assoc(String box, String params) {
        return "<sl:InfoboxReadRequest " + SL12 + "><sl:InfoboxIdentifier>" + box + "</sl:InfoboxIdentifier>"
                + "<sl:AssocArrayParameters>" + params + "</sl:AssocArrayParameters></sl:InfoboxReadRequest>";
    }

    /**
     * Only the first Base64Content element is decoded. If there is none, find returns false and
     * group throws IllegalStateException. The MIME decoder tolerates line breaks in the content.
     */
    static byte[] base64(String response) {
        Matcher m = Pattern.compile("Base64Content>([^<]*)<").matcher(response);
        m.find();
        return Base64.getMimeDecoder().decode(m.group(1));
    }

    /** a fresh copy of the test card whose Karten-PIN is pin; obvitor.card points at it until restored */
    static void insertCopy(String pin) throws Exception {
        // The copy goes into a new, empty temporary directory, so the real card's PIN counters
        // stay untouched.
        Path copy = Files.createTempDirectory("card");
        // Files.walk visits each directory before its contents. Copying a directory only creates
        // it empty, so parents exist before their files arrive. REPLACE_EXISTING lets the root
        // land on the already created temp directory.
        try (Stream<Path> files = Files.walk(CARD)) {
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, copy.resolve(CARD.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        Path props = copy.resolve("card.properties");
        // Only the exact entry pin.2=01 - 123456 is rewritten; if card.properties spells it
        // differently, replace changes nothing and the copy keeps the old PIN.
        Files.writeString(props, Files.readString(props).replace("pin.2=01 - 123456", "pin.2=01 - " + pin));
        // The property now points at the copy, and callers reset it to CARD in finally.
        System.setProperty("obvitor.card", copy.toString());
    }

    @Test
    void identityLinkIsTransformedByTheIssuerTemplateWhichIsCached() throws Exception {
        HttpServer xsl = HttpServer.create(new InetSocketAddress("127.0.0.1", 8091), 0);
        xsl.createContext("/persb100.xsl", x -> {
            // A length of 0 sends the template chunked, so no length has to be computed.
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write(XSL.getBytes(StandardCharsets.UTF_8));
            x.close();
        });
        xsl.start();
        String first;
        try {
            // First the SLMsg_340 confirmation is answered with OK, then the PIN dialog with
            // 123456.
            first = read(IDENTITY_LINK, "SLMsg_340", "OK", "JDlgPinEntry_10", "123456");
        } finally {
            // The template server is stopped before the second read, so that read can only succeed
            // through the cached template.
            xsl.stop(0);
        }
        // the register number hashed with the domain (SHA-1 of "000000000001+urn:publicid:gv.at:wbpk+FN+1")
        assertTrue(first.contains("<pr:Value>stqofymRw765u58lad3DiWT5x4M=</pr:Value><pr:Type>urn:publicid:gv.at:wbpk+FN+1</pr:Type>"), first);
        assertTrue(first.contains("<saml:Assertion AssertionID=\"test-mustermann\"") && first.contains("<pr:GivenName>Max<"), first);
        // xsl.dat holds a serialized map from template URL to the template's raw bytes; the stored
        // bytes must equal XSL exactly.
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(CONFIG.resolve("settings/xsl.dat")))) {
            assertArrayEquals(XSL.getBytes(StandardCharsets.UTF_8), (byte[]) ((Map<?, ?>) in.readObject()).get("http://127.0.0.1:8091/persb100.xsl"));
        }
        // template server gone: the cached template; the silent infobox PIN: no PIN dialog
        insertCopy("0000");
        // The flag is static and shared with the responder, so it is cleared in finally; otherwise
        // later tests would skip their PIN dialogs.
        WebClient.bUseInfoBoxPin = true;
        try {
            assertEquals(first, read(IDENTITY_LINK, "SLMsg_340", "OK"));
        } finally {
            WebClient.bUseInfoBoxPin = false;
            System.setProperty("obvitor.card", CARD.toString());
        }
        // the RSA card's identity link: its key is an RSA key
        System.setProperty("obvitor.card", CARD.resolveSibling("rsa").toString());
        try {
            String rsa = read(IDENTITY_LINK, "SLMsg_340", "OK", "JDlgPinEntry_10", "123456");
            assertTrue(rsa.contains("<saml:Assertion AssertionID=") && rsa.contains("<pr:GivenName>"), rsa);
        } finally {
            System.setProperty("obvitor.card", CARD.toString());
        }
    }

    @Test
    void certificatesAreReadAsAssociativeArray() throws Exception {
        // ReadKeys returns key names only; both keys ending in Keypair must be listed.
        String keys = read(assoc("Certificates", "<sl:ReadKeys SearchString='*Keypair'/>"), "SLMsg_290", "OK");
        assertTrue(keys.contains("<sl12:Key>CertifiedKeypair</sl12:Key>") && keys.contains("<sl12:Key>SecureSignatureKeypair</sl12:Key>"), keys);
        // The same C000 certificate file is expected both for the SecureSignatureKeypair pair and
        // for the value of CertifiedKeypair.
        byte[] cert = Files.readAllBytes(CARD.resolve("D040000017001201/C000"));
        String pairs = read(assoc("Certificates", "<sl:ReadPairs SearchString='Secure*'/>"), "SLMsg_290", "OK");
        // The pattern Secure* must select exactly the one pair and leave out CertifiedKeypair.
        assertTrue(pairs.contains("<sl12:Pair Key=\"SecureSignatureKeypair\">") && !pairs.contains("CertifiedKeypair"), pairs);
        assertArrayEquals(cert, base64(pairs));
        String value = read(assoc("Certificates", "<sl:ReadValue Key='CertifiedKeypair'/>"), "SLMsg_290", "OK");
        assertArrayEquals(cert, base64(value));
    }

    @Test
    void mandatesComeFromMandatesDat() throws Exception {
        Hashtable<String, byte[]> mandates = new Hashtable<>();
        mandates.put("Vollmacht/1", "<m:Mandate xmlns:m='urn:test'>eins</m:Mandate>".getBytes(StandardCharsets.UTF_8));
        mandates.put("Vollmacht/2", "<m:Mandate xmlns:m='urn:test'>zwei</m:Mandate>".getBytes(StandardCharsets.UTF_8));
        mandates.put("Andere", "<x/>".getBytes(StandardCharsets.UTF_8));
        Path file = CONFIG.resolve("mandates.dat");
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file))) {
            out.writeObject(mandates);
        }
        try {
            // With ValuesAreXMLEntities the values are embedded as XML, and serialization rewrites
            // their single-quoted attributes with double quotes.
            String r = read(assoc("Mandates", "<sl:ReadPairs SearchString='Vollmacht/*' ValuesAreXMLEntities='true'/>"), "SLMsg_430", "OK");
            assertTrue(r.contains("<sl12:Pair Key=\"Vollmacht/1\"><sl12:XMLContent><m:Mandate xmlns:m=\"urn:test\">eins</m:Mandate>"), r);
            assertTrue(r.contains("<sl12:Pair Key=\"Vollmacht/2\"><sl12:XMLContent><m:Mandate xmlns:m=\"urn:test\">zwei</m:Mandate>"), r);
            assertTrue(!r.contains("Andere"), r);
        } finally {
            // The file is deleted in finally so that no other test sees these mandates.
            Files.delete(file);
        }
        // a mandate that cannot be written is not reported as stored
        Files.createDirectory(file);
        try {
            assertThrows(IllegalStateException.class, () -> new Mandates().putMandate("Vollmacht/3", new byte[] {1}));
        } finally {
            Files.delete(file);
        }
    }

    @Test
    void otherInfoboxConvertsTransparentAndRecordFiles() throws Exception {
        // No dialog arguments are passed, so this infobox must be readable without confirmation or
        // PIN; otherwise the read times out.
        String r = read(assoc("Personendaten", "<sl:ReadPairs SearchString='*' ValuesAreXMLEntities='true'/>"));
        // (?s) lets .* span line breaks in the converted XML.
        assertTrue(r.matches("(?s).*<sl:Pair Key=\"Grunddaten\"><sl:XMLContent><Grunddaten .*<UTF8String>Mustermann</UTF8String>.*"
                + "<GeneralizedTime>1970-01-01T00:00:00Z</GeneralizedTime>.*</Grunddaten></sl:XMLContent>.*"), r);
        assertTrue(r.matches("(?s).*<Versicherungen .*<UTF8String>Test insurance one</UTF8String>.*"
                + "<UTF8String>Test insurance two</UTF8String>.*</Versicherungen></sl:XMLContent>.*"), r);
        assertTrue(r.contains("oid=\"urn:oid:2.5.4.10\""), r);
        // Without ValuesAreXMLEntities the value comes back as Base64, and once decoded it is the
        // same converted XML.
        String base64 = new String(base64(read(assoc("Personendaten", "<sl:ReadValue Key='Grunddaten'/>"))), StandardCharsets.UTF_8);
        assertTrue(base64.startsWith("<Grunddaten ") && base64.contains("<UTF8String>Max</UTF8String>"), base64);
    }

    /**
     * The web application behind an https DataURL: its certificate is issued by a "System CA" under the trusted test CA,
     * names itself *.gv.at and is checked by OCSP; each posted XMLResponse is answered with the next request, then <ok/>.
     */
    static final class WebApp implements AutoCloseable {
        /**
         * Queue of requests to hand out. Each POST takes the next one, and once the queue is empty
         * every POST gets <ok/>.
         */
        final Deque<String> requests = new ArrayDeque<>();
        final HttpsServer https;
        final HttpServer ocsp;
        final String url;

        /**
         * The chain runs from the test CA (ca.der, ca.key) to a fresh System CA certificate to the
         * server certificate. The OCSP responder starts first on an ephemeral port, because the
         * server certificate must carry its URL.
         */
        WebApp(String... requests) throws Exception {
            this.requests.addAll(Arrays.asList(requests));
            Path ca = CARD.resolveSibling("ca"), dir = Files.createTempDirectory("webapp");
            X509Certificate caCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Files.readAllBytes(ca.resolve("ca.der"))));
            PrivateKey caKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(ca.resolve("ca.key"))));
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            KeyPair sys = gen.generateKeyPair(), web = gen.generateKeyPair();
            X509Certificate sysCert = issue("CN=System CA Test,O=TEST - Hauptverband \u00f6sterr. Sozialvers.,C=AT", sys, caCert, caKey, null);
            Files.write(dir.resolve("sys.der"), sysCert.getEncoded());
            Files.write(dir.resolve("sys.key"), sys.getPrivate().getEncoded());
            ocsp = OcspResponder.start(0, dir.resolve("sys.der"), dir.resolve("sys.key"), dir.resolve("status"));
            X509Certificate webCert = issue("CN=dienst.gv.at,C=AT", web, sysCert, sys.getPrivate(), "http://127.0.0.1:" + ocsp.getAddress().getPort() + "/");
            // The status line is keyed by the server certificate's serial in hexadecimal and marks
            // it good.
            Files.writeString(dir.resolve("status"), webCert.getSerialNumber().toString(16) + " = good");
            // An in-memory PKCS12 store with an empty password. The chain includes sysCert so a
            // client can build the path up to the test CA.
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("web", web.getPrivate(), new char[0], new Certificate[] {webCert, sysCert});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, new char[0]);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            // Port 0 takes a free port, and url is built from the port actually bound.
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", x -> {
                // Any non-POST method gets an empty 200, because length -1 means no body.
                if (x.getRequestMethod().equals("POST")) {
                    String next = this.requests.isEmpty() ? "<ok/>" : this.requests.poll();
                    // The closing <ok/> goes out as text/html, and queued requests go out as UTF-8
                    // XML.
                    x.getResponseHeaders().set("Content-Type", next.equals("<ok/>") ? "text/html" : "text/xml; charset=UTF-8");
                    x.sendResponseHeaders(200, 0);
                    x.getResponseBody().write(next.getBytes(StandardCharsets.UTF_8));
                } else
                    x.sendResponseHeaders(200, -1);
                x.close();
            });
            https.start();
            url = "https://127.0.0.1:" + https.getAddress().getPort() + "/";
        }

        static X509Certificate issue(String subject, KeyPair key, X509Certificate issuer, PrivateKey signer, String ocspUrl) throws Exception {
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer.getSubjectX500Principal(),
                    BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 3600000), new Date(System.currentTimeMillis() + 86400000),
                    new X500Principal(subject), key.getPublic());
            b.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(key.getPublic()));
            b.addExtension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(
                    ASN1OctetString.getInstance(JcaX509ExtensionUtils.parseExtensionValue(issuer.getExtensionValue("2.5.29.14"))).getOctets()));
            if (ocspUrl == null)
                b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            else {
                b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
                b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp,
                        new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
            }
            return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
        }

        /** posts the request to the responder with this application as DataURL and returns what the browser gets */
        CompletableFuture<String> post(String xml) throws Exception {
            // The form goes to the responder on port 3495 with the fields XMLRequest and DataURL,
            // and runs in the background so dialogs can be answered meanwhile.
            return async(() -> TestClient.postForm(3495, "XMLRequest", xml, "DataURL", url));
        }

        /**
         * Both servers are stopped with no delay; try-with-resources calls this even when an
         * assertion fails.
         */
        public void close() {
            https.stop(0);
            ocsp.stop(0);
        }
    }

    @Test
    void compressedIdentityLinkGoesToAGovernmentDataUrl() throws Exception {
        // The Base64 answer must equal the raw EF01 file of the card's application directory byte
        // for byte.
        try (WebApp app = new WebApp()) {
            String r = answer(app.post("<sl:InfoboxReadRequest " + SL12 + "><sl:InfoboxIdentifier>CompressedIdentityLink</sl:InfoboxIdentifier>"
                    + "<sl:BinaryFileParameters/></sl:InfoboxReadRequest>"), "SLMsg_340", "OK", "JDlgPinEntry_10", "123456");
            assertArrayEquals(Files.readAllBytes(CARD.resolve("D040000017001801/EF01")), base64(r), r);
        }
    }

    @Test
    void cardChannelScriptRunsOnTheCardAndIsReadBack() throws Exception {
        // The four commands are numbered 1 of 4 to 4 of 4. Results come back per sequence number,
        // and only steps 2 and 4 are checked below.
        String script = "<sl:InfoboxUpdateRequest " + SL12 + "><sl:InfoboxIdentifier>CardChannel</sl:InfoboxIdentifier>"
                + "<sl:BinaryFileData><sl:XMLContent><Script><Reset/>"
                + "<CommandAPDU sequence='1' of='4' expectedSW='9000'>00A4040008D040000017001801</CommandAPDU>"
                + "<VerifyAPDU sequence='2' of='4' expectedSW='9000' message='PIN' format='02' offset='5' timeout='30'>0020000106000000000000</VerifyAPDU>"
                + "<CommandAPDU sequence='3' of='4' expectedSW='9000'>00A4020002EF01</CommandAPDU>"
                + "<CommandAPDU sequence='4' of='4'>00B0000004</CommandAPDU></Script></sl:XMLContent></sl:BinaryFileData></sl:InfoboxUpdateRequest>";
        String read = "<sl:InfoboxReadRequest " + SL12 + "><sl:InfoboxIdentifier>CardChannel</sl:InfoboxIdentifier>"
                + "<sl:BinaryFileParameters ContentIsXMLEntity='true'/></sl:InfoboxReadRequest>";
        // A pin pad value answers the VerifyAPDU without a dialog; it is cleared in finally so
        // other tests see PIN dialogs again.
        System.setProperty("obvitor.pinpad", "123456");
        try (WebApp app = new WebApp(script, read)) {
            // After NULL_OPERATION the application answers with the queued update script, then the
            // queued read, then <ok/>. The returned text must hold the script's results.
            String r = app.post(TestClient.NULL_OPERATION).get(60, TimeUnit.SECONDS);
            assertTrue(r.contains("<Result><ATR rc=\"0\">3B8A80015354414E44494E2D45436B</ATR>"), r);
            assertTrue(r.contains("<ResponseAPDU SW=\"9000\" rc=\"0\" sequence=\"2\"/>"), r);
            assertTrue(r.contains("<ResponseAPDU SW=\"9000\" rc=\"0\" sequence=\"4\">308201DE</ResponseAPDU></Result>"), r);
        } finally {
            System.clearProperty("obvitor.pinpad");
        }
    }

    @Test
    void errorBranches() throws Exception {
        // Pressing InfoDialog_10 in the confirmation refuses the request.
        String refused = read(assoc("Mandates", "<sl:ReadKeys SearchString='*'/>"), "SLMsg_430", "InfoDialog_10");
        assertTrue(refused.contains("<sl12:ErrorCode>6001<"), refused);
        insertCopy("123456"); // a fresh card, so that the wrong PIN costs the test card no try
        try {
            // The wrong PIN 111111 must come back with an error that reports 2 remaining tries, in
            // the localized SCardMSG_320 text.
            String wrongPin = read(IDENTITY_LINK, "SLMsg_340", "OK", "JDlgPinEntry_10", "111111");
            assertTrue(wrongPin.contains("<sl12:ErrorCode>6901<") && wrongPin.contains(" 2" + text("SCardMSG_320")), wrongPin);
            // An empty card path means no card. The card-entry dialog that then appears is
            // answered with its JDlgCardEntry_20 button.
            System.setProperty("obvitor.card", "");
            String removed = read(assoc("Certificates", "<sl:ReadKeys SearchString='*'/>"), "SLMsg_290", "OK", "JDlgCardEntry_10", "JDlgCardEntry_20");
            assertTrue(removed.contains("<sl12:ErrorCode>6001<") && removed.contains(text("SCardMSG_80")), removed);
        } finally {
            System.setProperty("obvitor.card", CARD.toString());
        }
        // An unknown infobox name and an update of Mandates without data are both expected to give
        // the same error code.
        String unknown = read(assoc("Unbekannt", "<sl:ReadKeys SearchString='*'/>"));
        assertTrue(unknown.contains("<sl12:ErrorCode>1910<"), unknown);
        unknown = read("<sl:InfoboxUpdateRequest " + SL12 + "><sl:InfoboxIdentifier>Mandates</sl:InfoboxIdentifier></sl:InfoboxUpdateRequest>");
        assertTrue(unknown.contains("<sl12:ErrorCode>1910<"), unknown);
    }
}
