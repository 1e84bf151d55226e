package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.cipher.RC2WrapParameterSpec;
import iaik.utils.Util;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * This class is used to process recipient encrypted keys.
 */
class RecipientEncryptedKey implements ASN1Type {

  /**
   * Recipient identifier.
   */
  CertificateIdentifier recipientIdentifier;

  /**
   * Encrypted content encryption key.
   */
  byte[] encryptedKey;

  /**
   * Optional originator public key. Only set for the encryption process.
   */
  PublicKey originatorKey;

  /**
   * Set the ASN.1 object representing this instance.
   *
   * @param rekAsn asn representing this instance
   * @exception CodingException if the given asn can not be handled
   */
  public void decode( ASN1Object rekAsn ) throws CodingException {

    // RecipientEncryptedKey ::= SEQUENCE {
    //   rid  KeyAgreeRecipientIdentifier,
    //   encryptedKey EncryptedKey }

    recipientIdentifier = ( new KeyAgreeRecipientIdentifier(
        rekAsn.getComponentAt( 0 ) ) ).getCertificateIdentifier();
    encryptedKey = ( byte[] )rekAsn.getComponentAt( 1 ).getValue();
  }

  /**
   * Set this objects fields from the corresponding decoded ASN.1 object.
   *
   * @param asn the ASN.1 object representing this CMS <code>RecipientEncryptedKey</code>
   * @exception CodingException if the ASN.1 object does not represent a CMS <code>
   * RecipientEncryptedKey</code>
   */
  public RecipientEncryptedKey( ASN1Object asn ) throws CodingException {
    decode( asn );
  }

  /**
   * Creates a <code>RecipientEncryptedKey</code> from the given recipient identifier
   * and encrypted key.
   *
   * @param recipientIdentifier the recipient certificate identifier
   * @param encryptedKey the encrypted content encryption key
   */
  public RecipientEncryptedKey(CertificateIdentifier recipientIdentifier,
                               byte[] encryptedKey)
  {
    this.recipientIdentifier = recipientIdentifier;
    this.encryptedKey = encryptedKey;
  }

  /**
   * Constructs a <code>RecipientEncryptedKey</code> from the given parameters.
   *
   * @param recipientIdentifier The recipient certificate identifier.
   * @param originatorKey The originator public key. Only non-null for sender.
   */
  public RecipientEncryptedKey(CertificateIdentifier recipientIdentifier,
                               PublicKey originatorKey)
  {
    this.recipientIdentifier = recipientIdentifier;
    this.originatorKey = originatorKey;
  }

  /**
   * Returns a printable representation of this <code>RecipientEncryptedKey</code> instance.
   *
   * @return the <code>RecipientEncryptedKey</code> as a printable string.
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append ( recipientIdentifier + "\n" );

    buffer.append ( "encryptedKey: "
                     + ((encryptedKey == null) ? "not set" : Util.toString(encryptedKey, 0, 5)) + "..."  );

    return buffer.toString();
  }

  /**
   * Returns the ASN.1 representation of this CMS RecipientEncryptedKey instance.
   *
   * @return the ASN.1 object representing this CMS RecipientEncryptedKey
   */
  public ASN1Object toASN1Object()
  {
    ConstructedType rekAsn = new SEQUENCE();

    rekAsn.addComponent( new KeyAgreeRecipientIdentifier(
        recipientIdentifier).toASN1Object());

    rekAsn.addComponent ( new OCTET_STRING (encryptedKey) );

    return rekAsn;
  }

  /**
   * Returns <code>true</code> if this <code>RecipientEncryptedKey</code> instance
   * belongs to the given recipient identifier,
   * <code>false</code> otherwise.
   *
   * @param recipientIdentifier the recipient identifier to check
   *
   * @return <code>true</code> if this instance belongs to the given
   *   recipient identifier, <code>false</code> otherwise.
   */
  public boolean isRecipientEncryptedKeyFor( CertificateIdentifier recipientIdentifier){
    return (((KeyIdentifier)this.recipientIdentifier).equals(recipientIdentifier));
  }

  /**
   * Returns the recipient certificate identifier.
   *
   * @return the recipient certificate identifier
   */
  public CertificateIdentifier getKeyAgreeRecipientIdentifier() {
    return recipientIdentifier;
  }

  /**
   * Return the encrypted content encryption key.
   *
   * @return the encrypted content encryption key.
   */
  public byte[] getEncryptedKey ()
  {
    return encryptedKey;
  }

  /**
   * Encrypt the content encryption key for the recipient specified by this
   * <code>RecipientEncryptedKey</code> instance.
   *
   * @param cek    Content encryption key to encrypt
   * @param keyAgreeAlgorithm the key agreement algorithm used to originate the shared key.
   * @param originatorPrivateKey The originators private key.
   * @param keyWrapAlgorithm The key wrap algorithm.
   * @param inKSize the key size of the key wrap algorithm
   * @param ukm the user keying material
   * @param provider   The <code>SecurityProvider</code> that is used to do
   *                   cryptographic operations.
   *
   * @return the derived shared key encryption key, or <code>null</code>, if
   *         the content encryption key already has been encrypted.
   *
   * @exception CMSException if this instance is not set up correctly or keys
   *            can not be generated.
   */
  public SecretKey encryptKey(SecretKey cek,
                              AlgorithmID keyAgreeAlgorithm,
                              PrivateKey originatorPrivateKey,
                              AlgorithmID keyWrapAlgorithm,
                              int inKSize,
                              byte[] ukm,
                              SecurityProvider provider)
    throws CMSException
  {
    if (encryptedKey != null) {
      // content encryption key already wrapped!
      return null;
    }

    AlgorithmParameters keyWrapParameters = null;
    SecretKey kek;
    try {
      String wrapJCEName = null;

      //for some key wrapping scheme, we need to use symmetric key of specific length,
      //else wrapping and unwrapping would produce different results;
      //-> set keySize to required size for these key wrap algorithms.
      int keySize = inKSize;

      if (keyWrapAlgorithm.equals(AlgorithmID.cms_3DES_wrap )){
        keySize = 192;
        wrapJCEName = ""; //must be set to some string
      } else
      if (keyWrapAlgorithm.equals(AlgorithmID.cms_rc2_wrap )){

        //set keySize to minimum of 128 bit (16 byte)
        if (inKSize < 128){
          keySize = 128;
        }

        wrapJCEName = ""; //must be set to some string

        RC2WrapParameterSpec spec = new RC2WrapParameterSpec(inKSize);
        keyWrapParameters = AlgorithmParameters.getInstance("", "IAIK");
        keyWrapParameters.init(spec);
        keyWrapAlgorithm.setAlgorithmParameters(keyWrapParameters);
      } else
      if (keyWrapAlgorithm.equals(AlgorithmID.cms_idea_wrap)){
        keySize = 128;
        wrapJCEName = "IDEA"; //must be set to some string
      } else {
        String ikwaImplName = keyWrapAlgorithm.getRawImplementationName();
        int wrapIndex = ikwaImplName.indexOf("Wrap");
        if (wrapIndex != -1){
           if (wrapIndex < ikwaImplName.length()){
             //set wrapJCEName to the prefix of Wrap, e.g. for AESWrap to AES
             wrapJCEName = ikwaImplName.substring(0, wrapIndex);
           }
        }
      }

      kek = provider.createSharedKeyEncryptionKey(
          keyAgreeAlgorithm,
          originatorPrivateKey,
          originatorKey,
          keyWrapAlgorithm,
          keySize,
          ukm,
          wrapJCEName
      );
    }
    catch(Exception ex)
    {
      throw new CMSException( "Error creating shared key encryption key: " + ex.getMessage() );
    }

    // now wrap the CEK with this key-encryption key
    try {

      encryptedKey = provider.wrapKey(
          cek,
          keyWrapAlgorithm,
          kek,
          keyWrapParameters
      );

      // the key wrap algorithm is stored as parameter of the key agreement algorithm
      keyAgreeAlgorithm.setParameter( keyWrapAlgorithm.toASN1Object() );

      return kek;
    } catch(Exception ex){
      throw new CMSException( "Error wrapping content encryption key: " + ex.getMessage() );
    }
  }

  /**
    * Decrypt the content encryption key for the recipient
    * specified by this <code>RecipientEncryptedKey</code> instance, using the
    * given private key.
    *
    * @param keyAgreeAlgorithm the key agreement algorithm that was used to originate the shared key.
    * @param keyWrapAlgorithm the key wrap algorithm; if <code>null</code> it is taken
    *        from the parameters of the key agreement algorithm
    * @param recipientKey   recipient's key
    * @param originatorKey  the originator's public key
    * @param ukm            the user keying material
    * @param provider       SecurityProvider to be used
    *
    * @return the decrypted content encryption key
    *
    * @exception CMSException if decryption fails due to a missing or wrong
    * recipient cert/key or a corrupted EncryptedKey.
    */
  public SecretKey decryptKey(AlgorithmID keyAgreeAlgorithm,
                              AlgorithmID keyWrapAlgorithm,
                              PrivateKey recipientKey,
                              PublicKey originatorKey,
                              byte[] ukm,
                              SecurityProvider provider)
    throws CMSException
  {
    SecretKey symmetricKey;
    String kekJCEName = null;
    String kekAlgoParamsJCEName = null;
    AlgorithmParameters kekAlgoParams = null;
    int keySize = -1;
    SecretKey kek;

    try {

      if (keyWrapAlgorithm == null) {
        // no key wrap algorithm given
        // -> try to take it from keyAgreeAlgorithm's parameters

        ASN1Object params = keyAgreeAlgorithm.getParameter();
        if (params == null){
           throw new CMSException(
               "Missing key wrap algorithm id parameter in ESDH algorithm id!"
            );
        }
        keyWrapAlgorithm = new AlgorithmID(params);

      }

      // some KeyWrap implementations in certain providers may make use of
      // Alorithm Parameters. In these cases, we set these params into the
      // decipher object

      kekAlgoParams =
        provider.getAlgorithmParameters(
            keyWrapAlgorithm
        );

      if (keyWrapAlgorithm.equals(AlgorithmID.cms_3DES_wrap )){

        keySize = 192;
        kekJCEName = "";
        kekAlgoParamsJCEName = "";

      } else
      if (keyWrapAlgorithm.equals(AlgorithmID.cms_rc2_wrap )){

        keySize = 128;
        kekJCEName = "";
        kekAlgoParamsJCEName = "";

      } else
      if (keyWrapAlgorithm.equals(AlgorithmID.cms_idea_wrap)){
        keySize = 128;
        kekJCEName = "IDEA";
        kekAlgoParamsJCEName = "IDEA";
      } else
      if (keyWrapAlgorithm.equals(AlgorithmID.cms_cast5_wrap)){

        keySize = 128;

        ASN1Object params = keyWrapAlgorithm.getParameter();
        if (params != null){
          if (params.isA(ASN.INTEGER)){
            BigInteger keyLength = (BigInteger)params.getValue();
            keySize = keyLength.intValue();
          }
        }

         // the KEK is a CAST5 (CAST128) key
         kekJCEName = "CAST128";
         kekAlgoParamsJCEName = "CAST128";

      } else {
        // in any case, we derive the keyWrapJCE name first

        String ikwaImplName = keyWrapAlgorithm.getRawImplementationName();

        int wrapIndex = ikwaImplName.indexOf("Wrap");
        if (wrapIndex != -1) {

          if (wrapIndex < ikwaImplName.length()) {
            //set kekJCEName to the prefix of Wrap, e.g. for AESWrap to AES
            kekJCEName  = ikwaImplName.substring(0, wrapIndex);
            kekAlgoParamsJCEName = ikwaImplName.substring(
                wrapIndex + "Wrap".length()
            );
          }
        }
      }

      kek = provider.createSharedKeyEncryptionKey(
          keyAgreeAlgorithm,
          recipientKey,
          originatorKey,
          keyWrapAlgorithm,
          keySize,
          ukm,
          kekJCEName
      );

    } catch(Exception ex){
      throw new CMSException( "Error creating shared key encryption key: " + ex.getMessage() );
    }

    // let the security provider unwrap the content encryption key
    try {
      symmetricKey = provider.unwrapKey(
          encryptedKey,
          keyWrapAlgorithm,
          kek,
          kekAlgoParams,
          kekAlgoParamsJCEName
      );
    }
    catch ( Exception e ) {
      throw new CMSException( "Error wrapping content encryption key: " + e.getMessage() );
    }

    return symmetricKey;
  }

  /**
   * Creates an empty <code>RecipientEncryptedKey</code>.
   */
  public RecipientEncryptedKey()
  {
  }

}
