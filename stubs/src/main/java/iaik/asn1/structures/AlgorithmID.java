// Stand-in for IAIK's iaik.asn1.structures.AlgorithmID: an AlgorithmIdentifier (OID + optional parameter)
// with an OID -> JCA name table; the getXxxInstance methods hand the work to the JCA providers.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;

public class AlgorithmID {

  /** OID -> JCA name; for ciphers the transformation, whose part before '/' is the raw name. */
  private static final Map<String, String> JCA = new HashMap<>();

  static {
    // The table is fixed: an AlgorithmID decoded from ASN.1 has no implementationName, so any OID
    // missing here makes getImplementationName throw NoSuchAlgorithmException, whereas IAIK's
    // AlgorithmID maps many more algorithms.
    String[] table = {
      "1.3.14.3.2.26", "SHA1", "2.16.840.1.101.3.4.2.4", "SHA224", "2.16.840.1.101.3.4.2.1", "SHA256",
      "2.16.840.1.101.3.4.2.2", "SHA384", "2.16.840.1.101.3.4.2.3", "SHA512", "1.2.840.113549.2.5", "MD5",
      "1.3.36.3.2.1", "RIPEMD160",
      "1.2.840.113549.1.1.1", "RSA", "1.2.840.10040.4.1", "DSA", "1.2.840.10045.2.1", "ECDSA",
      "1.2.840.113549.1.1.4", "MD5withRSA", "1.2.840.113549.1.1.5", "SHA1withRSA",
      "1.2.840.113549.1.1.14", "SHA224withRSA", "1.2.840.113549.1.1.11", "SHA256withRSA",
      "1.2.840.113549.1.1.12", "SHA384withRSA", "1.2.840.113549.1.1.13", "SHA512withRSA",
      "1.3.36.3.3.1.2", "RIPEMD160withRSA", "1.2.840.10040.4.3", "SHA1withDSA",
      "1.2.840.10045.4.1", "SHA1withECDSA", "1.2.840.10045.4.3.1", "SHA224withECDSA",
      "1.2.840.10045.4.3.2", "SHA256withECDSA", "1.2.840.10045.4.3.3", "SHA384withECDSA",
      "1.2.840.10045.4.3.4", "SHA512withECDSA", "0.4.0.127.0.7.1.1.4.1.6", "RIPEMD160withECDSA",
      "1.2.840.113549.3.7", "DESede/CBC/PKCS5Padding", "1.2.840.113549.3.2", "RC2/CBC/PKCS5Padding",
      "2.16.840.1.101.3.4.1.2", "AES/CBC/PKCS5Padding", "2.16.840.1.101.3.4.1.22", "AES/CBC/PKCS5Padding",
      "2.16.840.1.101.3.4.1.42", "AES/CBC/PKCS5Padding",
      "1.2.840.113549.1.9.16.3.6", "DESedeWrap", "1.2.840.113549.1.9.16.3.7", "RC2Wrap",
      "1.3.6.1.4.1.188.7.1.1.6", "IDEAWrap", "1.2.840.113533.7.66.15", "CAST5Wrap",
      "2.16.840.1.101.3.4.1.5", "AESWrap", "2.16.840.1.101.3.4.1.25", "AESWrap",
      "2.16.840.1.101.3.4.1.45", "AESWrap",
      "1.2.840.113549.1.9.16.3.5", "ESDH", "1.2.840.113549.1.3.1", "DH",
    };
    for (int i = 0; i < table.length; i += 2) {
      JCA.put(table[i], table[i + 1]);
    }
  }

  public static final AlgorithmID sha1 = new AlgorithmID("1.3.14.3.2.26", "sha1", "SHA1");
  public static final AlgorithmID sha256 = new AlgorithmID("2.16.840.1.101.3.4.2.1", "sha256", "SHA256");
  public static final AlgorithmID md5 = new AlgorithmID("1.2.840.113549.2.5", "md5", "MD5");
  public static final AlgorithmID ripeMd160 = new AlgorithmID("1.3.36.3.2.1", "ripeMd160", "RIPEMD160");
  public static final AlgorithmID sha1WithRSAEncryption =
      new AlgorithmID("1.2.840.113549.1.1.5", "sha1WithRSAEncryption", "SHA1withRSA");
  public static final AlgorithmID sha256WithRSAEncryption =
      new AlgorithmID("1.2.840.113549.1.1.11", "sha256WithRSAEncryption", "SHA256withRSA");
  public static final AlgorithmID rsaSignatureWithRipemd160 =
      new AlgorithmID("1.3.36.3.3.1.2", "rsaSignatureWithRipemd160", "RIPEMD160withRSA");
  public static final AlgorithmID ecdsa = new AlgorithmID("1.2.840.10045.2.1", "ecdsa", "ECDSA");
  public static final AlgorithmID ecdsa_With_SHA1 =
      new AlgorithmID("1.2.840.10045.4.1", "ecdsa-with-SHA1", "SHA1withECDSA");
  public static final AlgorithmID des_EDE3_CBC =
      new AlgorithmID("1.2.840.113549.3.7", "des-EDE3-CBC", "DESede/CBC/PKCS5Padding");
  public static final AlgorithmID cms_3DES_wrap =
      new AlgorithmID("1.2.840.113549.1.9.16.3.6", "cms-3DES-wrap", "DESedeWrap");
  public static final AlgorithmID cms_rc2_wrap =
      new AlgorithmID("1.2.840.113549.1.9.16.3.7", "cms-rc2-wrap", "RC2Wrap");
  public static final AlgorithmID cms_idea_wrap =
      new AlgorithmID("1.3.6.1.4.1.188.7.1.1.6", "cms-idea-wrap", "IDEAWrap");
  public static final AlgorithmID cms_cast5_wrap =
      new AlgorithmID("1.2.840.113533.7.66.15", "cms-cast5-wrap", "CAST5Wrap");
  public static final AlgorithmID esdhKeyAgreement =
      new AlgorithmID("1.2.840.113549.1.9.16.3.5", "esdhKeyAgreement", "ESDH");

  private final ObjectID algorithm;
  private final String implementationName;
  private ASN1Object parameter;

  /** implementationName is used for OIDs missing from the JCA table. */
  public AlgorithmID(String oid, String name, String implementationName) {
    algorithm = new ObjectID(oid, name, name);
    this.implementationName = implementationName;
  }

  public AlgorithmID(ObjectID algorithm, ASN1Object parameter) {
    this.algorithm = algorithm;
    this.parameter = parameter;
    implementationName = null;
  }

  /** From the ASN.1 form: SEQUENCE { algorithm OID, parameters ANY OPTIONAL }. */
  public AlgorithmID(ASN1Object obj) throws CodingException {
    this((ObjectID) obj.getComponentAt(0), obj.countComponents() > 1 ? obj.getComponentAt(1) : null);
  }

  public ObjectID getAlgorithm() {
    return algorithm;
  }

  public ASN1Object getParameter() {
    return parameter;
  }

  public void setParameter(ASN1Object parameter) {
    this.parameter = parameter;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(algorithm);
    if (parameter != null) {
      seq.addComponent(parameter);
    }
    return seq;
  }

  /** The JCA name (for ciphers the transformation); "RSA", "DSA", "ECDSA" are the interned literals. */
  public String getImplementationName() throws NoSuchAlgorithmException {
    String name = getRawImplementationName();
    if (name == null) {
      throw new NoSuchAlgorithmException("no implementation known for " + algorithm);
    }
    return name;
  }

  public String getRawImplementationName() {
    return JCA.getOrDefault(algorithm.getID(), implementationName);
  }

  /** The algorithm name without mode and padding. */
  private String baseName() throws NoSuchAlgorithmException {
    return getImplementationName().split("/")[0];
  }

  public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(getImplementationName());
  }

  public MessageDigest getMessageDigestInstance(String provider) throws NoSuchAlgorithmException, NoSuchProviderException {
    return MessageDigest.getInstance(getImplementationName(), provider);
  }

  public Signature getSignatureInstance() throws NoSuchAlgorithmException {
    return Signature.getInstance(getImplementationName());
  }

  public Signature getSignatureInstance(String provider) throws NoSuchAlgorithmException, NoSuchProviderException {
    return Signature.getInstance(getImplementationName(), provider);
  }

  public Cipher getCipherInstance() throws NoSuchAlgorithmException {
    try {
      return Cipher.getInstance(getImplementationName());
    } catch (NoSuchPaddingException e) {
      throw new NoSuchAlgorithmException(e.getMessage(), e);
    }
  }

  public Cipher getCipherInstance(String provider)
      throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
    return Cipher.getInstance(getImplementationName(), provider);
  }

  public KeyAgreement getKeyAgreementInstance() throws NoSuchAlgorithmException {
    return KeyAgreement.getInstance(baseName());
  }

  public KeyAgreement getKeyAgreementInstance(String provider) throws NoSuchAlgorithmException, NoSuchProviderException {
    return KeyAgreement.getInstance(baseName(), provider);
  }

  public KeyFactory getKeyFactoryInstance() throws NoSuchAlgorithmException {
    return KeyFactory.getInstance(baseName());
  }

  public KeyFactory getKeyFactoryInstance(String provider) throws NoSuchAlgorithmException, NoSuchProviderException {
    return KeyFactory.getInstance(baseName(), provider);
  }

  public KeyGenerator getKeyGeneratorInstance() throws NoSuchAlgorithmException {
    return KeyGenerator.getInstance(baseName());
  }

  public KeyGenerator getKeyGeneratorInstance(String provider) throws NoSuchAlgorithmException, NoSuchProviderException {
    return KeyGenerator.getInstance(baseName(), provider);
  }

  public KeyPairGenerator getKeyPairGeneratorInstance() throws NoSuchAlgorithmException {
    return KeyPairGenerator.getInstance(baseName());
  }

  public KeyPairGenerator getKeyPairGeneratorInstance(String provider)
      throws NoSuchAlgorithmException, NoSuchProviderException {
    return KeyPairGenerator.getInstance(baseName(), provider);
  }

  public SecretKeyFactory getSecretKeyFactoryInstance() throws NoSuchAlgorithmException {
    return SecretKeyFactory.getInstance(baseName());
  }

  public SecretKeyFactory getSecretKeyFactoryInstance(String provider)
      throws NoSuchAlgorithmException, NoSuchProviderException {
    return SecretKeyFactory.getInstance(baseName(), provider);
  }

  /** The parameter as JCA AlgorithmParameters, or null if there is none. */
  public AlgorithmParameters getAlgorithmParameters() throws NoSuchAlgorithmException, IOException {
    return parameter == null ? null : init(AlgorithmParameters.getInstance(baseName()));
  }

  /** algorithm: the JCA name to use, or null for this one's. */
  public AlgorithmParameters getAlgorithmParameters(String algorithm, String provider)
      throws NoSuchAlgorithmException, NoSuchProviderException, IOException {
    return parameter == null ? null
        : init(AlgorithmParameters.getInstance(algorithm != null ? algorithm : baseName(), provider));
  }

  private AlgorithmParameters init(AlgorithmParameters params) throws IOException {
    params.init(DerCoder.encode(parameter));
    return params;
  }

  public void setAlgorithmParameters(AlgorithmParameters params) {
    try {
      parameter = DerCoder.decode(params.getEncoded());
    } catch (IOException | CodingException e) {
      throw new InternalErrorException(e);
    }
  }

  /** Equal when the algorithm OIDs are equal (parameters are not compared). */
  public boolean equals(Object o) {
    return o instanceof AlgorithmID && ((AlgorithmID) o).algorithm.equals(algorithm);
  }

  public int hashCode() {
    return algorithm.hashCode();
  }
}
