// Stand-in for IAIK's iaik.smime.SMimeParameters: the S/MIME content types
// and the canonicalizer in use.
package iaik.smime;

class SMimeParameters {

  /** Content type of a detached signature (also the protocol of multipart/signed). */
  static final String SIGNATURE_CONTENT_TYPE = "application/pkcs7-signature";
  /** Subtype of application/pkcs7-mime. */
  static final String PKCS7_MIME_SUBTYPE = "pkcs7-mime";
  /** Subtype of application/pkcs10. */
  static final String PKCS10_SUBTYPE = "pkcs10";
  static Canonicalizer canonicalizer = new DefaultCanonicalizer();
}
