/*
 * Supplies PublicKey wrappers from two sources: a certificate read off a smart card and chosen by
 * number, or a certificate file chosen by URI through init properties. The card path selects a
 * signature application whose AID and certificate file ID come from token configuration keyed by
 * the card's ATR in hex, then parses the bytes read as an X.509 certificate. The URI path maps the
 * URI to a file name and hands it to getPublicKeyFromCertFile. That path needs
 * initPropertiesFileName_ and initProperties_ to be set beforehand.
 */
package at.obviTor.infobox;

import at.obviTor.card.access.Card;
import at.obviTor.card.config.SignatureApplication;
import at.obviTor.card.config.Tokens;
import at.obviTor.util.Log;
import at.obviTor.util.SCUtils;

import iaik.ixsil.util.Utils;
import iaik.x509.X509Certificate;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * Implementation of the <CODE>PublicKeyResolver</CODE> interface. It provides
 * resolving of a public key from the card or from a certificate file.
 *
 */
public class PublicKeyResolverImpl implements PublicKeyResolver {

  // the properties
  String initPropertiesFileName_;
  /**
   * Must be assigned before resolve(String) is called; the uri.cert01.1 key must be present, and
   * uri.cert01.2 too unless the first one matches, because a missing key makes getProperty return
   * null and the equals call throw.
   */
  Properties initProperties_;
  
  private static Log log;                          // Log

  /**
   * Creates a <CODE>PublicKeyResolverImpl</CODE> instance.
   *
   */
  public PublicKeyResolverImpl() {
    log = Log.getInstance();

    // logging
    log.write("class PublicKeyResolverImpl: Constructor: start", 2);
  }

  /**
   * {@inheritDoc}
   */
  public PublicKey resolve(int certificateNumber) throws java.lang.Exception {
    Card card = null;

    try {

      // logging
      log.write("class PublicKeyResolverImpl: resolve(int): start", 2);
      //

      String appName = "";
      card = Card.getInstance(null);

      // prepare the right appName
      if (certificateNumber == 0) {
        appName = "SecureSignatureKeypair";
      } else if (certificateNumber == 1) {
        appName = "CertifiedKeypair";
      } else {
        // Only 0 (secure signature key pair) and 1 (certified key pair) are supported; other
        // numbers throw here, after the card instance was obtained, so the catch below releases
        // it.
        throw new Exception("unsupported Certificatenumber requested");
      }
      
      // get the ATR
      byte[] atr = card.getATR();
      //
      // logging
      log.write("class PublicKeyResolverImpl: process: ATR:" + SCUtils.toHex(atr, false), 2);

      Tokens tokens_ = Tokens.getInstance();
      //
      // logging
      log.write("class PublicKeyResolverImpl: process: configuration created", 2);
      //
      SignatureApplication sigApp_ = tokens_.getToken(SCUtils.toHex(atr, false))
          .getSignatureApplication(appName);

      // A nonzero result from gotoApplication is treated as failure.
      if (card.gotoApplication(SCUtils.fromHex(sigApp_.getAID())) != 0) {
        throw new Exception("cannot change to Application.");
      }
      //
      // logging
      log.write("class PublicKeyResolverImpl: process: changed to SignatureApplication", 2);
      //
      byte[] certificate = card.readCardFile(SCUtils.fromHex(sigApp_.getSignatureCertificate().getFID_KID()), 2000).getBytes();
      // logging
      log.write("class PublicKeyResolverImpl: process: after read SignatureCertificate", 2);
      X509Certificate x509Cert = new X509Certificate(certificate);
      PublicKey publicKey = new PublicKey();
      publicKey.publicKey_ = x509Cert.getPublicKey();

      // logging
      log.write("class PublicKeyResolverImpl: PublicKey: end", 2);
      //
      return publicKey;
    } catch (Exception ex) {
      // Any failure after Card.getInstance succeeded releases the card before the exception is
      // rethrown unchanged; if getInstance itself failed, card is still null and nothing is
      // released.
      if (card != null) {
        card.releaseInstance();
      }
      throw ex;
    }
  }

  /**
   * {@inheritDoc}
   */
  public PublicKey resolve(String uri) throws java.lang.Exception {
    // logging
    log.write("class PublicKeyResolverImpl: resolve(String): start", 2);
    
    // the uri has to match one of the URIs in the init properties
    String certificateFileName = null;
    // The first matching property wins, so a URI equal to both maps to sampleFile.cert01.1.
    if (initProperties_.getProperty("uri.cert01.1").equals(uri)) {
      certificateFileName = initProperties_.getProperty("sampleFile.cert01.1");
    }
    else if (initProperties_.getProperty("uri.cert01.2").equals(uri)) {
      certificateFileName = initProperties_.getProperty("sampleFile.cert01.2");
    }
    else {
      throw new Exception("Public key reference URI must meet specified values in init properties."); 
    }
    // logging
    log.write("class PublicKeyResolverImpl: resolve(String): end", 2);
    //

    return getPublicKeyFromCertFile(certificateFileName);
  }

  /*
   * Gets a PublicKey object from a sample certificate file.
   */
  private PublicKey getPublicKeyFromCertFile(String certFileName) throws Exception {
    // logging
    log.write("class PublicKeyResolverImpl: resolve(String): start", 2);
   
    certFileName = Utils.absolutizePath(initPropertiesFileName_, certFileName, '/');
    FileInputStream fis = new FileInputStream(certFileName);
    X509Certificate x509Cert;
    // The finally block closes the stream whether or not certificate parsing succeeds.
    try {
      x509Cert = new X509Certificate(fis);
    } finally {
      fis.close();
    }
    PublicKey publicKey = new PublicKey();
    publicKey.publicKey_ = x509Cert.getPublicKey();

    // logging
    log.write("class PublicKeyResolverImpl: resolve(String): end", 2);
    
    return publicKey;
  }
}
