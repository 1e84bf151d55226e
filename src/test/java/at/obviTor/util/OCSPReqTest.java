/*
 * Registers IAIK as provider, sets the proxy and loads a card certificate, then starts the stub
 * OCSP responder on 8091 with a status file and checks the status code OCSPReq reports: good gives
 * 0, revoked gives 4, and a serial missing from the file gives 3.
 */
package at.obviTor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import iaik.security.provider.IAIK;
import iaik.x509.X509Certificate;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ocsp.OcspResponder;

class OCSPReqTest {

    @Test
    void asksTheCertificatesResponderForItsStatus(@TempDir Path dir) throws Exception {
        IAIK.addAsProvider(false);
        SetProxy.set();
        X509Certificate cert = new X509Certificate(new FileInputStream("stubs/card/ec/D040000017001201/C000"));
        Path status = dir.resolve("status");
        // Status file line: the serial in hex, then "= good" or "= revoked" with a time.
        Files.writeString(status, cert.getSerialNumber().toString(16) + " = good\n");
        HttpServer responder = OcspResponder.start(8091, Path.of("stubs/card/ca/ocsp.der"), Path.of("stubs/card/ca/ocsp.key"), status);
        try {
            // Each check makes a new OCSPReq, so each sees the status file as last written.
            assertEquals(0, new OCSPReq(cert, new Date()).getOcspStatusInfo().iOCSPStatus);
            Files.writeString(status, cert.getSerialNumber().toString(16) + " = revoked 2025-06-01T00:00:00Z\n");
            assertEquals(4, new OCSPReq(cert, new Date()).getOcspStatusInfo().iOCSPStatus);
            // An empty file knows no serial, so the answer is unknown, 3.
            Files.writeString(status, "");
            assertEquals(3, new OCSPReq(cert, new Date()).getOcspStatusInfo().iOCSPStatus);
        } finally {
            responder.stop(0);
        }
    }
}
