/*
 * Simulates a signing token in software: the constructor reads a private key and certificate from
 * a PKCS#12 file, and the instance then hands out the encoded certificate, the key, or a signature
 * over given bytes. getInstanceTest keeps one shared instance in a static field. Signing picks its
 * algorithm from the key's type, and failures in the certificate getter and in signing come back
 * as null rather than as exceptions.
 */
package at.obviTor.secsign.util;

import at.obviTor.util.Log;
import at.obviTor.util.jni.Application;

import iaik.pkcs.pkcs12.PKCS12;
import iaik.security.ecc.interfaces.ECDSAPrivateKey;
import iaik.x509.X509Certificate;

import java.io.FileInputStream;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;

/**
 * This class is for test purposes only.
 * It will simulate a software token.
 */
public class SWToken {
    private String P12_PASSWORD = "";
    public static final String P12_CERT_FILE_TEST = "swtoken.p12";
    public static final String P12_CERT_FILE_OBVITOR = "obvitor.p12";
    private X509Certificate cert;
    private Log log = Log.getInstance();
    private PrivateKey privKey;
    private static SWToken token;

    /**
     * Loads the private key and the first certificate from obvitor.p12 in config/settings under
     * the install directory. Any failure, including a wrong password, is logged and rethrown as a
     * plain Exception whose message carries the cause's message.
     */
    public SWToken(String pwd) throws Exception {
        P12_PASSWORD = pwd;
        FileInputStream fInP12 = null;
        PKCS12 pkcs12 = null;
        try {
            String Verzeichnis = new Application().getInstallDir();
            String VerzeichnisVar = Verzeichnis + "/config/settings/";
            String PfadDateiName = VerzeichnisVar + P12_CERT_FILE_OBVITOR;
            fInP12 = new FileInputStream(PfadDateiName);
            pkcs12 = new PKCS12(fInP12);
            char[] pin = P12_PASSWORD.toCharArray();
            // The MAC check with the pin comes before decrypt, so a wrong password is reported as
            // a verification error; the catch below turns it into "obviTor Certificate Error:
            // Verification error!".
            if (!pkcs12.verify(pin)) {
                log.write("class SWToken: Privat-Key-Password error", 0);
                throw new Exception("Verification error!");
            }
            else
                log.write("class SWToken: Privat-Key-Password accepted", 2);
            pkcs12.decrypt(pin);
            privKey = pkcs12.getKeyBag().getPrivateKey();
            // Only the first certificate bag is taken; a file holding a chain still yields just
            // that one certificate.
            this.cert = pkcs12.getCertificateBags()[0].getCertificate();
        }
        catch (Exception ex) {
            log.write("class SWToken: Secure-Socket Support disabled", 0);
            throw new Exception("obviTor Certificate Error: " + ex.getMessage());
        }
        finally {
            // Runs on success and on failure alike, and an error while closing is ignored so it
            // cannot hide the original exception.
            if (fInP12 != null) {
                try {
                    fInP12.close();
                }
                catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Returns null when the certificate cannot be encoded.
     */
    public byte[] getCertificate() {
        try {
            return this.cert.getEncoded();
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * The token is built on the first call and reused afterwards; if construction throws, the
     * field stays null and the next call tries again.
     */
    public static SWToken getInstanceTest() throws Exception{
        if (token == null)
            token = new SWToken("P12_PASSWORD_PLACEHOLDER");
        return token;
    }

    public PrivateKey getKey() {
        return privKey;
    }

    public byte[] sign(byte[] abData) {
        try {

            String encAlgo = "";
            // The algorithm follows the key class; for a key of any other type no name is chosen,
            // getInstance fails and null is returned.
            if (privKey instanceof ECDSAPrivateKey) {
                encAlgo = "ECDSA";
            }
            else if (privKey instanceof RSAPrivateKey) {
                encAlgo = "SHA/RSA";
            }

            Signature sig = Signature.getInstance(encAlgo);
            sig.initSign(privKey);
            sig.update(abData);
            return sig.sign();
        }
        catch (Exception ex) {
            return null;
        }
    }

}
