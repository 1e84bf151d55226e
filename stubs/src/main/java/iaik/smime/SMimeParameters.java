// Stand-in for IAIK's iaik.smime.SMimeParameters (field names left by an obfuscator): the S/MIME content types
// and the canonicalizer in use.
package iaik.smime;

class SMimeParameters {

  /** Content type of a detached signature (also the protocol of multipart/signed). */
  static final String a = "application/pkcs7-signature";
  /** Subtype of application/pkcs7-mime. */
  static final String b = "pkcs7-mime";
  /** Subtype of application/pkcs10. */
  static final String c = "pkcs10";
  static Canonicalizer e = new DefaultCanonicalizer();
}
