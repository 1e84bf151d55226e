// Stand-in for an outside OCSP responder, for runs and tests: answers OCSP requests POSTed over HTTP on
// 127.0.0.1 from a status file, signed with a given key and certificate; BouncyCastle does the OCSP work.
// Start: java -cp <classes and BouncyCastle jars> stubs.ocsp.OcspResponder PORT CERTFILE KEYFILE STATUSFILE
package stubs.ocsp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class OcspResponder {

  private static final Provider BC = new BouncyCastleProvider();

  private OcspResponder() {
  }

  public static void main(String[] args) throws Exception {
    HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]), Path.of(args[3]));
    System.out.println("OCSP responder on http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }

  /**
   * Starts the responder (port 0: any free port; stop it with stop(0)). The certificate file (DER or PEM) holds
   * the responder's certificate, in PEM optionally followed by its CA certificates; the key file its PKCS#8
   * private key (DER or PEM). The status file, read on every request, holds lines "SERIAL = STATUS" with SERIAL
   * the certificate's serial number in hex and STATUS one of "good", "unknown", "revoked TIME [REASON]" (TIME
   * as 2024-01-31T12:00:00Z, REASON a CRLReason code); serial numbers not listed are unknown.
   */
  public static HttpServer start(int port, Path certFile, Path keyFile, Path statusFile) throws Exception {
    List<X509CertificateHolder> chain = new ArrayList<>();
    try (InputStream in = Files.newInputStream(certFile)) {
      for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
        chain.add(new X509CertificateHolder(cert.getEncoded()));
      }
    }
    X509CertificateHolder[] certs = chain.toArray(new X509CertificateHolder[0]);
    byte[] raw = Files.readAllBytes(keyFile);
    String text = new String(raw, StandardCharsets.ISO_8859_1);
    byte[] der = text.startsWith("-----") ? Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]*-----", "")) : raw;
    PrivateKey key = new JcaPEMKeyConverter().setProvider(BC).getPrivateKey(PrivateKeyInfo.getInstance(der));
    String algorithm = "SHA256with" + key.getAlgorithm();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      byte[] answer;
      try {
        answer = answer(exchange.getRequestBody().readAllBytes(), statusFile, key, algorithm, certs).getEncoded();
      } catch (OCSPException e) {
        throw new IOException(e);
      }
      exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
      exchange.sendResponseHeaders(200, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    server.start();
    return server;
  }

  private static OCSPResp answer(byte[] request, Path statusFile, PrivateKey key, String algorithm,
      X509CertificateHolder[] certs) throws OCSPException {
    OCSPReq ocspRequest;
    try {
      ocspRequest = new OCSPReq(request);
    } catch (IOException | RuntimeException e) {
      return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null);
    }
    try {
      Properties list = new Properties();
      try (Reader in = Files.newBufferedReader(statusFile)) {
        list.load(in);
      }
      Map<BigInteger, String> statuses = new HashMap<>();
      list.stringPropertyNames().forEach(serial -> statuses.put(new BigInteger(serial, 16), list.getProperty(serial)));
      BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(certs[0].getSubject()));
      for (Req single : ocspRequest.getRequestList()) {
        builder.addResponse(single.getCertID(), status(statuses.get(single.getCertID().getSerialNumber())));
      }
      return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
          builder.build(new JcaContentSignerBuilder(algorithm).setProvider(BC).build(key), certs, new Date()));
    } catch (Exception e) {
      System.err.println("OCSP responder: " + e);
      return new OCSPRespBuilder().build(OCSPRespBuilder.INTERNAL_ERROR, null);
    }
  }

  private static CertificateStatus status(String entry) {
    String[] words = entry == null ? new String[] {"unknown"} : entry.trim().split("\\s+");
    switch (words[0]) {
      case "good":
        return CertificateStatus.GOOD;
      case "revoked":
        Date time = Date.from(Instant.parse(words[1]));
        return words.length > 2 ? new RevokedStatus(time, Integer.parseInt(words[2])) : new RevokedStatus(time);
      default:
        return new UnknownStatus();
    }
  }
}
