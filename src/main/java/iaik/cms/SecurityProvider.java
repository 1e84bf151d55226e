package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.DigestInfo;
import iaik.security.dh.ESDHKEKParameterSpec;
import iaik.utils.CryptoUtils;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides access to the cryptographic services used for CMS
 * processing. By using this class algorithm APIs (of the supplied 
 * implementations) can be used very generically without taking too much 
 * care of the details.
 * Some of the methods also takes private or secret keys in order to be usable
 * with an HSM implementation. For simple operations like signature 
 * verification it is no problem to use the key itself. But if the
 * the key is stored in a hardware token it might not be allowed to extract it
 * from the token. In that case the key can be an opaque object and the
 * methods of this class hide these details from the rest of SignedData or
 * EnvelopedData implementation.
 * <p>
 * Subclasses can override most of the methods to provide their own 
 * implementation of cryptographic services. 
 */
public class SecurityProvider {
  
  /** RSA cipher transformation used for key decryption. */
  public final static String ALG_CIPHER_RSA_DECRYPT = "RSA/ECB/PKCS1Padding/Decrypt";
  /** RSA cipher transformation used for key encryption. */
  public final static String ALG_CIPHER_RSA_ENCRYPT = "RSA/ECB/PKCS1Padding/Encrypt";
  /** RSA cipher transformation used for signature verification. */
  public final static String ALG_CIPHER_RSA_VERIFY =     "RSA/ECB/PKCS1Padding/Verify";
  /** RSA cipher transformation used for signature calculation. */
  public final static String ALG_CIPHER_RSA_SIGN =       "RSA/ECB/PKCS1Padding/Sign";
  /** RSA cipher transformation. */
  public final static String ALG_CIPHER_RSA           = "RSA/ECB/PKCS1Padding";
  /** Ephemeral-Static Diffie-Hellman key agreement algorithm. */
  public final static String ALG_KEYEX_ESDH = "ESDH";
  /** Diffie-Hellman key agreement algorithm. */
  public final static String ALG_KEYEX_DH = "DH";
  /** MD5 with RSA signature algorithm. */
  public final static String ALG_SIGNATURE_MD5RSA = "MD5withRSA";
  /** Raw ECDSA signature algorithm (signs a precomputed hash). */
  public final static String ALG_SIGNATURE_RAWECDSA = "RawECDSA";
  /** Raw DSA signature algorithm (signs a precomputed hash). */
  public final static String ALG_SIGNATURE_RAWDSA = "RawDSA";
  /** SHA-1 with DSA signature algorithm. */
  public final static String ALG_SIGNATURE_SHADSA = "SHA1withDSA";
  /** RFC2104 HMAC using SHA1. */
  public final static String ALG_HMAC_SHA = "HmacSHA1";
  /** RFC2104 HMAC using MD5. */
  public final static String ALG_HMAC_MD5 = "HmacMD5";
  /** SHA message digest algorithm identifier. */
  public final static String ALG_DIGEST_SHA = "SHA";
  /** MD5 message digest algorithm identifier. */
  public final static String ALG_DIGEST_MD5 = "MD5";
  /** Implementation name for RSA when used as signature algorithm etc. */
  public final static String IMPLEMENTATION_NAME_RSA = "RSA";
  /** Implementation name for ECDSA when used as signature algorithm. */
  public final static String IMPLEMENTATION_NAME_ECDSA = "ECDSA";
  /** Implementation name for DSA when used as signature algorithm. */
  public final static String IMPLEMENTATION_NAME_DSA = "DSA";
  /** Cipher operation mode for key unwrapping using symmetric algorithms. */
  public final static int CIPHER_UNWRAP = 4;
  /** Cipher operation mode for key wrapping using symmetric algorithms. */
  public final static int CIPHER_WRAP = 3;
  /** Cipher operation mode for decryption. */
  public final static int CIPHER_DECRYPT = 2;
  /** Cipher operation mode for encryption. */
  public final static int CIPHER_ENCRYPT = 1;
  /** No cipher operation; the cipher is not initialized. */
  public final static int CIPHER_NONE = 0;
  /** Signature verification mode. */
  public final static int SIGNATURE_VERIFY = 2;
  /** Signature calculation mode. */
  public final static int SIGNATURE_SIGN = 1;
  /** No signature operation; the signature is not initialized. */
  public final static int SIGNATURE_NONE = 0;

  /** The secure random instance. */
  protected SecureRandom random;
  /** Used to get the appropriate implementations from the JCA/JCE. */
  protected String providerName;

  /** The default SecurityProvider. */
  private static SecurityProvider defaultProvider;
  private static final boolean DEBUG = true;
  private static boolean debugMode = DebugCMS.getDebugMode() && SecurityProvider.debugMode;
  
  /** 
   * Create a new default SecurityProvider that uses the default providers of 
   * the JCA/JCE.
   */
  public SecurityProvider() {
    // A null provider name means every lookup goes straight to the default JCA/JCE providers.
    this(null);
  }
  
  /** 
   * Create a new SecurityProvider that uses a specific provider for the 
   * JCA/JCE.
   * 
   * @param providerName
   *   The name of the provider. The algorithms are fetched from the provider
   *   by the name provided here. If this name is null the default providers
   *   for the algorithms are used.
   */
  public SecurityProvider(String providerName) {
    // With a non-null name, every lookup tries this provider first and silently falls back to the
    // defaults on any failure, so an unknown name still works through the default providers.
    this.providerName = providerName;
  }
  
  /**
   * Get the default SecurityProvider for CMS. If none has been set, an
   * instance of iaik.cms.IaikProvider is used if available, otherwise a
   * SecurityProvider using the default JCA/JCE providers.
   * 
   * @return
   *   The default SecurityProvider.
   */
  public static SecurityProvider getSecurityProvider() {
    if (defaultProvider == null) {
      // The class is loaded by name, so it only needs to be present at run time. Any Throwable,
      // including a missing class or a linkage error, falls back to the plain JCA/JCE provider.
      try {
        defaultProvider = (SecurityProvider)Class.forName(
          "iaik.cms.IaikProvider").newInstance();
      } catch (Throwable e) {
        defaultProvider = null;
      }
      if (defaultProvider == null) {
        defaultProvider = new SecurityProvider();
      }
    }
    return defaultProvider;
  }
  
  /**
   * Set a new SecurityProvider as default for the CMS implementation.
   * @param newProvider
   *   The SecurityProvider to use as default provider.
   */
  public static void setSecurityProvider(SecurityProvider newProvider) {
    // Setting null makes the next getSecurityProvider call resolve the default again.
    defaultProvider = newProvider;
  }
  
  /**
   * Set the SecureRandom used for all random values used within CMS 
   * processing.
   * @param newRandom
   *   The SecureRandom used for random value generation.
   */
  public synchronized void setSecureRandom(SecureRandom newRandom) {
    this.random = newRandom;
  }
  
  /**
   * Get the SecureRandom used for random value generation. A new
   * SecureRandom is created if none has been set.
   */
  public SecureRandom getSecureRandom() {
    // The SecureRandom is created lazily on first use and then shared by every key, IV and cipher
    // init in this instance.
    if (random == null) {
      setSecureRandom(new SecureRandom());
    }
    return random;
  }
  
  /**
   * Create a new Message Digest object instance from a name given by
   * an AlgorithmID. Falls back to the default provider if the instance
   * cannot be created with the configured provider.
   * @param digestAlgorithm
   *   an AlgorithmID that identifies the required digest algorithm.
   * @return MessageDigest
   *   The MessageDigest instance for the required algorithm.
   * @throws NoSuchAlgorithmException
   *   If the digest algorithm is not supported.
   */
  public MessageDigest getMessageDigest(AlgorithmID digestAlgorithm) 
    throws NoSuchAlgorithmException {
    MessageDigest digest = null;
    // Every exception from the named provider is swallowed. Only the exception from the default
    // lookup reaches the caller.
    if (providerName != null) {
      try {
        digest = digestAlgorithm.getMessageDigestInstance(providerName);
      } catch (Exception e) {
        // fall back to the default provider
      }
    }
    if (digest == null) {
      return digestAlgorithm.getMessageDigestInstance();
    }
    return digest;
  }
  
  /**
   * Get a Mac instance for the given algorithm.
   * @param macAlgorithm
   *   The name of the MAC algorithm.
   * @param key
   *   The key used to initialize the MAC instance or null.
   * @return Mac
   *   The Mac instance, initialized if a key was given.
   */
  protected Mac getMac(String macAlgorithm, Key key) throws Exception {
    Mac mac = null;
    if (providerName != null) {
      try {
        mac = Mac.getInstance(macAlgorithm, providerName);
      } catch (Exception e) {
        // fall back to the default provider
      }
    }
    if (mac == null) {
      mac = Mac.getInstance(macAlgorithm);
    }
    // With a null key the Mac is returned uninitialized, and the caller must init it before use.
    if (key != null) {
      mac.init(key);
    }
    return mac;
  }

  /**
   * Get a new KeyFactory instance for the given algorithm. This method 
   * handles fallback of the used provider to the default provider if the
   * instance cannot be fetched from the custom provider.
   * @param algorithmID
   *   The algorithm of the KeyFactory specified by an AlgorithmID.
   * @return
   *   The KeyFactory instance for the give AlgorithmID.
   * @throws NoSuchAlgorithmException
   *   If the KeyFactory cannot be fetched from the provider and the 
   *   fall back to the default provider also fails.
   */
  public KeyFactory getKeyFactory(AlgorithmID algorithmID) 
    throws NoSuchAlgorithmException {
    KeyFactory keyFactory = null;
    if (providerName != null) {
      try {
        keyFactory = algorithmID.getKeyFactoryInstance(providerName);
      } catch (Exception e) {
        // fall back to the default provider
      } 
    }
    if (keyFactory == null) {
      return algorithmID.getKeyFactoryInstance();
    }
    return keyFactory;
  }
  
  /**
   * Get a new SecretKeyFactory instance for the given algorithm. This method 
   * handles fallback of the used provider to the default provider if the
   * instance cannot be fetched from the custom provider.
   * @param algorithmID
   *   The algorithm of the SecretKeyFactory specified by an AlgorithmID.
   * @return
   *   The SecretKeyFactory instance for the give AlgorithmID.
   * @throws NoSuchAlgorithmException
   *   If the SecretKeyFactory cannot be fetched from the provider and the 
   *   fall back to the default provider also fails.
   */
  public SecretKeyFactory getSecretKeyFactory(AlgorithmID algorithmID) 
    throws NoSuchAlgorithmException {
    if (providerName != null) {
      try {
        return algorithmID.getSecretKeyFactoryInstance(providerName);
      } catch (Exception e) {
        // fall back to the default provider
      }
    }
    return algorithmID.getSecretKeyFactoryInstance();
  }

  /**
   * Create a PBE key from the given password.
   * @param password
   *   The password.
   * @param pbeAlgorithm
   *   The PBE algorithm whose SecretKeyFactory is used.
   * @return
   *   The PBE key.
   * @throws Exception
   *   If the key cannot be created.
   */
  public Key getPBEKey(char[] password, AlgorithmID pbeAlgorithm) throws Exception {
    // The spec carries only the password. Salt and iteration count are not part of it;
    // pbeAlgorithm only chooses the SecretKeyFactory.
    PBEKeySpec keySpec = new PBEKeySpec(password);
    return getSecretKeyFactory(pbeAlgorithm).generateSecret(keySpec);
  }

  /**
   * Parse a comma separated list of MIC algorithm names. Unknown names
   * are ignored.
   * @param micAlgs
   *   The comma separated list of names or null.
   * @return
   *   The recognized digest algorithms.
   */
  public AlgorithmID[] getMicAlgs(String micAlgs) {
    Vector algorithms = new Vector();
    if (micAlgs != null) {
      // A null or empty list gives an empty array. Order is kept, duplicates are kept, and unknown
      // names are dropped; for example, "sha1, md5, foo" gives [sha1, md5].
      StringTokenizer tokenizer = new StringTokenizer(micAlgs, ",");
      while (tokenizer.hasMoreTokens()) {
        AlgorithmID algorithmID = getMicAlg(tokenizer.nextToken().trim());
        if (algorithmID != null) {
          algorithms.addElement(algorithmID);
        }
      }
    }
    AlgorithmID[] result = new AlgorithmID[algorithms.size()];
    algorithms.copyInto(result);
    return result;
  }

  /** Map a MIC algorithm name to SHA-1 or MD5, or null if unknown. */
  private static AlgorithmID getMicAlg(String name) {
    AlgorithmID algorithmID;
    // Names are matched case-insensitively, and the "RSA-" forms map to the same digest as the
    // bare names.
    if (!name.equalsIgnoreCase("SHA") && !name.equalsIgnoreCase("SHA-1") && !name.equalsIgnoreCase("SHA1")
        && !name.equalsIgnoreCase("RSA-SHA1")) {
      if (!name.equalsIgnoreCase("MD5") && !name.equalsIgnoreCase("RSA-MD5")) {
        return null;
      }
      algorithmID = AlgorithmID.md5;
    } else {
      algorithmID = AlgorithmID.sha1;
    }
    return algorithmID;
  }
  
  /**
   * Get a new KeyAgreement instance for the given algorithm. This method 
   * handles fallback of the used provider to the default provider if the
   * instance cannot be fetched from the custom provider. The KeyAgreement
   * instance is also initialized.
   * @param algorithmID
   *   The algorithm of the KeyAgreement specified by an AlgorithmID.
   * @param key
   *   The key to initialize the KeyAgreement object with.
   * @param parameters
   *   Algorithm parameters needed to init KeyAgreement or null.
   * @return
   *   The KeyAgreement instance for the give AlgorithmID.
   * @throws Exception
   *   If the KeyAgreement cannot be fetched or initialized.
   */
  protected KeyAgreement getKeyAgreement(
    AlgorithmID algorithmID, Key key, AlgorithmParameterSpec parameters) 
  throws Exception {
    KeyAgreement keyAgreement = null;
    if (providerName != null) {
      try {
        keyAgreement = algorithmID.getKeyAgreementInstance(providerName);
      } catch (Exception e) {
        // fall back to the default provider
      }
    }
    if (keyAgreement == null) {
      keyAgreement = algorithmID.getKeyAgreementInstance();
    }
    // The KeyAgreement is returned already initialized with the key, the parameters (possibly
    // null) and this provider's SecureRandom.
    keyAgreement.init(key, parameters, getSecureRandom());
    return keyAgreement;
  }
  
  /**
   * Get a new KeyPairGenerator instance for the given algorithm. This method 
   * handles fallback of the used provider to the default provider if the
   * instance cannot be fetched from the custom provider.
   * @param algorithmID
   *   The algorithm of the KeyPairGenerator specified by an AlgorithmID.
   * @return
   *   The KeyPairGenerator instance for the give AlgorithmID.
   * @throws NoSuchAlgorithmException
   *   If the KeyPairGenerator cannot be fetched from the provider and the 
   *   fall back to the default provider also fails.
   */
  protected KeyPairGenerator getKeyPairGenerator(AlgorithmID algorithmID) 
    throws NoSuchAlgorithmException {
    if (providerName != null) {
      try {
        return algorithmID.getKeyPairGeneratorInstance(providerName);
      } catch (Exception e) {
        // fall back to the default provider
      }
    }
    return algorithmID.getKeyPairGeneratorInstance();
  }

  /**
   * Get a new KeyGenerator instance for the given algorithm. This method 
   * handles fallback of the used provider to the default provider if the
   * instance cannot be fetched from the custom provider.
   * @param algorithmID
   *   The algorithm of the KeyGenerator specified by an AlgorithmID.
   * @param keyStrength
   *   The key length of the key to be generated.
   * @return
   *   The initialized KeyGenerator instance for the give AlgorithmID.
   * @throws NoSuchAlgorithmException
   *   If the KeyGenerator cannot be fetched from the provider and the 
   *   fall back to the default provider also fails.
   */
  public KeyGenerator getKeyGenerator(AlgorithmID algorithmID, int keyStrength) 
    throws NoSuchAlgorithmException {
    KeyGenerator keyGenerator = null;
    if (providerName != null) {
      try {
        keyGenerator = algorithmID.getKeyGeneratorInstance(providerName);
      } catch (Exception e) {
        // fall back to the default provider
      }
    }
    if (keyGenerator == null) {
      keyGenerator = algorithmID.getKeyGeneratorInstance();
    }
    // The generator is returned initialized with keyStrength and this provider's SecureRandom.
    keyGenerator.init(keyStrength, getSecureRandom());
    return keyGenerator;
  }
  
  /**
   * Get a new Signature instance for the given algorithm. 
   * This method handles fallback of the used provider to the default 
   * provider if the instance cannot be fetched from the custom provider.
   * @param algorithmID
   *   The algorithm of the Signature specified by an AlgorithmID.
   * @param sigInit
   *   One of SIGNATURE_NONE, SIGNATURE_SIGN or SIGNATURE_VERIFY.
   * @param key
   *   The PrivateKey (sign) or PublicKey (verify) to init the Signature with.
   * @return
   *   The Signature instance for the given AlgorithmID.
   * @throws Exception
   *   If the Signature cannot be fetched or initialized.
   */
  protected Signature getSignature(AlgorithmID algorithmID, int sigInit, Key key) 
    throws Exception {
    Signature signature = null;
    if (providerName != null) {
      try {
        signature = algorithmID.getSignatureInstance(providerName);
      } catch (Exception e) {
        // fall back to the default provider
      }
    }
    if (signature == null) {
      signature = algorithmID.getSignatureInstance();
    }
    // Any sigInit other than SIGN or VERIFY leaves the Signature uninitialized. The key must be a
    // PrivateKey for SIGN and a PublicKey for VERIFY; otherwise the cast fails.
    if (sigInit == SIGNATURE_SIGN) {
      signature.initSign((PrivateKey)key);
    } else if (sigInit == SIGNATURE_VERIFY) {
      signature.initVerify((PublicKey)key);
    }
    return signature;
  }
  
  /**
   * Get a new Signature instance for the given algorithm name. 
   * This method handles fallback of the used provider to the default 
   * provider if the instance cannot be fetched from the custom provider.
   * @param signatureAlgorithm
   *   The name of the signature algorithm.
   * @param sigInit
   *   One of SIGNATURE_NONE, SIGNATURE_SIGN or SIGNATURE_VERIFY.
   * @param key
   *   The PrivateKey (sign) or PublicKey (verify) to init the Signature with.
   * @return
   *   The Signature instance for the given algorithm.
   * @throws Exception
   *   If the Signature cannot be fetched or initialized.
   */
  protected Signature getSignature(String signatureAlgorithm, int sigInit, Key key) 
    throws Exception {
    Signature signature = null;
    if (providerName != null) {
      try {
        signature = Signature.getInstance(signatureAlgorithm, providerName);
      } catch (Exception e) {
        // fall back to the default provider
      }
    }
    if (signature == null) {
      signature = Signature.getInstance(signatureAlgorithm);
    }
    if (sigInit == SIGNATURE_SIGN) {
      signature.initSign((PrivateKey)key);
    } else if (sigInit == SIGNATURE_VERIFY) {
      signature.initVerify((PublicKey)key);
    }
    return signature;
  }
  
  /**
   * Generate a key agreement key pair for the given algorithm using the
   * parameters of the recipient's public key.
   * <p>
   * The default implementation always throws an exception. Subclasses can
   * override this method.
   * </p>
   * 
   * @param senderKeyAlgorithmID
   *   The AlgorithmID identifying the key agreement algorithm.
   * @param recipientKey
   *   The public key of the recipient of the message.
   * @return KeyPair
   *   The generated key agreement key pair.
   * @throws Exception
   *   Always in the default implementation.
   */
  protected KeyPair generateKeyAgreementKeyPair(
      AlgorithmID     senderKeyAlgorithmID,
      PublicKey       recipientKey)
  throws Exception  {
    // Creating a key pair from the recipient's key parameters depends on the provider, so
    // subclasses have to supply it.
    throw new Exception(
        "Cannot provider indepently init key agreement key pair generator "
        + "with parameters from public key!");
  }

  /**
   * Get the AlgorithmParameters encapsulated by the AlgorithmID.
   * @return
   *   The AlgorithmParameters.
   * @exception Exception
   *   If the AlgorithmParameters cannot be created.
   */
  public AlgorithmParameters getAlgorithmParameters(AlgorithmID algorithmID) 
    throws Exception {
    if (providerName != null) {
      try {
        return algorithmID.getAlgorithmParameters(null, providerName);
      } catch (Exception e) {
        // fall back to the default provider
      }
    }
    return algorithmID.getAlgorithmParameters();
  }

  /**
   * Get a Cipher for the given algorithm, initialized with an
   * AlgorithmParameterSpec. For decryption and unwrapping without a
   * parameter spec, an IV is taken from the AlgorithmID parameters.
   * For encryption and wrapping the used parameters are set in the
   * AlgorithmID.
   * @param algorithmID
   *   The AlgorithmID of the cipher algorithm.
   * @param mode
   *   One of CIPHER_NONE, CIPHER_ENCRYPT, CIPHER_DECRYPT, CIPHER_WRAP
   *   or CIPHER_UNWRAP.
   * @param key
   *   The key used for initializing the Cipher object.
   * @param parameterSpec
   *   The parameters for initialization or null.
   * @return Cipher
   *   The (initialized) Cipher instance.
   * @throws InvalidAlgorithmParameterException
   *   If the parameters are invalid or the AlgorithmID contains unknown
   *   parameters.
   * @throws NoSuchAlgorithmException
   *   If the algorithm is not supported.
   * @throws InvalidKeyException
   *   If the key is not usable for the given algorithm.
   */
  protected Cipher getCipher(
    AlgorithmID algorithmID, int mode, Key key, AlgorithmParameterSpec parameterSpec) 
  throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException {
    // CIPHER_NONE converts to -1, but that value never reaches init, because init is skipped for
    // CIPHER_NONE and the cipher is returned uninitialized.
    int cipherMode = convertCipherMode(mode);
    Cipher cipher = null;
    if (providerName != null) {
      try {
        cipher = algorithmID.getCipherInstance(providerName);
      } catch (Exception e) {
        // fall back to the default provider
      }
    }
    if (cipher == null) {
      cipher = algorithmID.getCipherInstance();
    }
    if (mode != CIPHER_NONE) {
      // On the decrypt and unwrap side with no spec, the AlgorithmID parameter is read back. An
      // OCTET STRING is taken as the IV, and an absent or NULL parameter means init gets a null
      // spec. Any other encoding is rejected rather than guessed at, which mirrors what the
      // encrypt branch below writes.
      if ((mode == CIPHER_DECRYPT || mode == CIPHER_UNWRAP) && parameterSpec == null) {
        ASN1Object parameter = algorithmID.getParameter();
        if (parameter != null) {
          if (parameter.isA(ASN.OCTET_STRING)) {
            // the parameter is the initialization vector
            parameterSpec = new IvParameterSpec((byte[])parameter.getValue());
          } else if (!parameter.isA(ASN.NULL)) {
            throw new InvalidAlgorithmParameterException(
                "Cannot initialize cipher with unknown parameters from AlgorithmID!");
          }
        }
      }
      // The SecureRandom is passed so that, when encrypting or wrapping with a null spec, the
      // cipher can create its own IV or parameters; those are then read back below.
      cipher.init(cipherMode, key, parameterSpec, getSecureRandom());
      // After encryption or wrapping, the parameters the cipher actually used are written back
      // into the AlgorithmID, so the recipient can rebuild the same cipher from it. Full
      // AlgorithmParameters are preferred. Failing that, the raw IV is stored as an OCTET STRING,
      // but only if the AlgorithmID has no parameter yet, so an existing parameter is never
      // replaced by a bare IV.
      if ((mode == CIPHER_ENCRYPT) || (mode == CIPHER_WRAP)) {
        AlgorithmParameters newParams = cipher.getParameters();
        if (newParams != null) {
          algorithmID.setAlgorithmParameters(newParams);
        } else if (algorithmID.getParameter() == null) {
          byte[] iv = cipher.getIV();
          if (iv != null) {
            algorithmID.setParameter(new OCTET_STRING(iv));
          }
        }
      }
    }
    return cipher;
  }
  
  /**
   * Get a Cipher for the given algorithm, initialized with
   * AlgorithmParameters. If no parameters are given, the
   * AlgorithmParameterSpec variant is used. For encryption and wrapping
   * the used parameters are set in the AlgorithmID.
   * @param algorithmID
   *   The AlgorithmID of the cipher algorithm.
   * @param mode
   *   One of CIPHER_NONE, CIPHER_ENCRYPT, CIPHER_DECRYPT, CIPHER_WRAP
   *   or CIPHER_UNWRAP.
   * @param key
   *   The key used for initializing the Cipher object.
   * @param algorithmParameters
   *   The parameters for initialization or null.
   * @return Cipher
   *   The (initialized) Cipher instance.
   * @throws InvalidAlgorithmParameterException
   *   If the parameters are invalid.
   * @throws NoSuchAlgorithmException
   *   If the algorithm is not supported.
   * @throws InvalidKeyException
   *   If the key is not usable for the given algorithm.
   */
  protected Cipher getCipher(
    AlgorithmID algorithmID, int mode, Key key, AlgorithmParameters algorithmParameters) 
  throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException {
    // With no AlgorithmParameters, the spec variant is used instead, so the IV is still taken from
    // the AlgorithmID when decrypting or unwrapping.
    if (algorithmParameters == null) {
      return getCipher(algorithmID, mode, key, (AlgorithmParameterSpec)null);
    } else {
      Cipher cipher = null;
      if (providerName != null) {
        try {
          cipher = algorithmID.getCipherInstance(providerName);
        } catch (Exception e) {
          // fall back to the default provider
        }
      }
      if (cipher == null) {
        cipher = algorithmID.getCipherInstance();
      }
      if (mode != CIPHER_NONE) {
        cipher.init(
            convertCipherMode(mode), key, algorithmParameters, getSecureRandom());
        if ((mode == CIPHER_ENCRYPT) || (mode == CIPHER_WRAP)) {
          AlgorithmParameters newParams = cipher.getParameters();
          // Parameters reported by the cipher take precedence over the ones passed in. The passed
          // ones are recorded only when the cipher reports none and the AlgorithmID is still
          // empty.
          if (newParams != null) {
            // this might set the same AlgorithmParameters again.
            algorithmID.setAlgorithmParameters(newParams);
          } else if (algorithmID.getParameter() == null) {
            if (algorithmParameters != null) {
              algorithmID.setAlgorithmParameters(algorithmParameters);
            } else {
              if (cipher.getIV() != null) {
                algorithmID.setParameter(new OCTET_STRING(
                    cipher.getIV()));
              }
            }
          }
        }
      }
      return cipher;
    }
  }
  
  /**
   * Get a Cipher for the given transformation. Transformations starting
   * with "RSA/ECB/PKCS1Padding" (e.g. the Sign/Verify/Encrypt/Decrypt
   * variants) are mapped to "RSA/ECB/PKCS1Padding".
   * @param cipherTransformation
   *   The transformation of the Cipher.
   * @param mode
   *   One of CIPHER_NONE, CIPHER_ENCRYPT, CIPHER_DECRYPT, CIPHER_WRAP
   *   or CIPHER_UNWRAP.
   * @param key
   *   The key used to initialize the Cipher.
   * @param algorithmParameters
   *   The parameters for initialization or null.
   * @return Cipher
   *   The (initialized) Cipher instance.
   * @throws Exception
   *   If the Cipher cannot be fetched or initialized.
   */
  protected Cipher getCipher(
      String cipherTransformation, 
      int mode, 
      Key key, 
      AlgorithmParameters algorithmParameters) 
  throws Exception {
    // The operation suffix only tells callers which of the four RSA uses they mean; the mode
    // argument decides what the cipher does. For example, "RSA/ECB/PKCS1Padding/Sign" becomes
    // "RSA/ECB/PKCS1Padding". A transformation that only shares this prefix loses its tail in the
    // same way.
    if (cipherTransformation.startsWith(ALG_CIPHER_RSA)) {
      // strip the operation suffix
      cipherTransformation = ALG_CIPHER_RSA;
    }

    Cipher cipher = null;
    if (providerName != null) {
      try {
        cipher = Cipher.getInstance(cipherTransformation, providerName);
      } catch (Exception e) {
        // fall back to the default provider
      }
    }
    if (cipher == null) {
      cipher = Cipher.getInstance(cipherTransformation);
    }
    // With CIPHER_NONE the cipher is returned uninitialized.
    if (mode != CIPHER_NONE) {
      cipher.init(convertCipherMode(mode), key, algorithmParameters, getSecureRandom());
    }
    return cipher;
  }
  
  /**
   * Converts the internal cipher mode used within SecurityProvider to the
   * cipher mode the JCA uses.
   * @param cipherMode
   *   The internal mode. Can be one of CIPHER_ENCRYPT, CIPHER_DECRYPT,
   *   CIPHER_WRAP or CIPHER_UNWRAP.
   * @return
   *   The corresponding cipher mode used by init-methods of Cipher,
   *   or -1 for any other value.
   * @see javax.crypto.Cipher
   */
  protected static int convertCipherMode(int cipherMode) {
    // Each internal mode is mapped explicitly to its JCA constant. Any other value, CIPHER_NONE
    // included, yields -1, which must never be passed to Cipher.init.
    switch (cipherMode) {
      case CIPHER_DECRYPT : return Cipher.DECRYPT_MODE;
      case CIPHER_ENCRYPT : return Cipher.ENCRYPT_MODE;
      case CIPHER_UNWRAP : return Cipher.UNWRAP_MODE;
      case CIPHER_WRAP : return Cipher.WRAP_MODE;
      default : return -1;
    }
  }

  /**
   * Encrypt contentEncryptionKey using a key transport key exchange (RSA).
   * @param contentEncryptionKey
   *   The SecretKey used to encrypt the content.
   * @param keyEncryptionAlgorithm
   *   The key encryption algorithm to be used.
   * @param recipientPublicKey
   *   The recipient's public key.
   * @return
   *   The encrypted contentEncryptionKey.
   * @exception Exception
   *   If the algorithm is not supported or the encryption failed.
   */
  byte[] encryptKeyTransport(
      SecretKey contentEncryptionKey,
      AlgorithmID keyEncryptionAlgorithm, 
      PublicKey recipientPublicKey)
  throws Exception {
    // Only RSA key transport is supported. The raw encoded bytes of the content encryption key are
    // what get encrypted.
    if (keyEncryptionAlgorithm.getImplementationName() == IMPLEMENTATION_NAME_RSA) {
      return getCipher(ALG_CIPHER_RSA_ENCRYPT, CIPHER_ENCRYPT, 
          recipientPublicKey, null).doFinal(contentEncryptionKey.getEncoded());
    } else {
      throw new NoSuchAlgorithmException("Unsupported Key Transport algorithm: " 
        + keyEncryptionAlgorithm.getAlgorithm().getName());
    }
  }

  /**
   * Decrypt an encrypted content encryption key.
   * @param encryptedContentEncryptionKey
   *   The encrypted secret key to decrypt.
   * @param keyEncryptionAlgorithm
   *   The key decryption algorithm to be used.
   * @param senderPrivateKey
   *   The recipient's private key.
   * @return
   *   The decrypted contentEncryptionKey.
   * @throws Exception
   *   If the decryption failed.
   */
  protected SecretKey decryptKey(
    byte[] encryptedContentEncryptionKey,
    AlgorithmID keyEncryptionAlgorithm, PrivateKey senderPrivateKey) 
  throws Exception {
    Cipher cipher = null;
    if (keyEncryptionAlgorithm.getImplementationName() == "RSA") {
      cipher = getCipher(ALG_CIPHER_RSA_DECRYPT, CIPHER_DECRYPT, senderPrivateKey, null);
      // The recovered key is labelled "RAW", so its algorithm has to come from the caller's
      // knowledge of the content encryption algorithm.
      return new SecretKeySpec(cipher.doFinal(encryptedContentEncryptionKey), "RAW");
    } else {
      // Non-RSA key decryption takes the cipher and any IV from keyEncryptionAlgorithm, because it
      // is passed with null AlgorithmParameters.
      cipher = getCipher(
        keyEncryptionAlgorithm, CIPHER_DECRYPT,
          senderPrivateKey, (AlgorithmParameters)null);
      byte[] hex = cipher.doFinal(encryptedContentEncryptionKey);
      return new SecretKeySpec(hex, "RAW");
    } 
  }

  /**
   * Create a shared key encryption key by key agreement. Only ESDH is
   * supported.
   * @param keyAgreementAlgorithm
   *   The key agreement algorithm.
   * @param senderKeyAgreementKey
   *   The private key agreement key.
   * @param recipientKeyAgreementKey
   *   The other party's public key agreement key.
   * @param contentEncryptionAlgorithm
   *   The algorithm the derived key is used with.
   * @param keySize
   *   The size of the derived key.
   * @param enveloperInfo
   *   The partyAInfo or null.
   * @param derivedAlgorithmName
   *   The algorithm name of the derived secret key.
   * @return
   *   The derived secret key.
   * @throws Exception
   *   If the key agreement algorithm is not supported or the agreement fails.
   */
  protected SecretKey createSharedKeyEncryptionKey(
      AlgorithmID keyAgreementAlgorithm,
      PrivateKey senderKeyAgreementKey,
      PublicKey recipientKeyAgreementKey,
      AlgorithmID contentEncryptionAlgorithm,
      int keySize,
      byte[] enveloperInfo,
      String derivedAlgorithmName) 
  throws Exception {
    // The KEK parameters bind the derived key to the content encryption algorithm OID and keySize,
    // plus the optional partyAInfo. Both sides must use the same values to derive the same key.
    if (keyAgreementAlgorithm.equals(AlgorithmID.esdhKeyAgreement)) {
      ESDHKEKParameterSpec params = new ESDHKEKParameterSpec(
        contentEncryptionAlgorithm.getAlgorithm(), keySize);
      params.setPartyAInfo(enveloperInfo);
      KeyAgreement keyAgreement = getKeyAgreement(
        keyAgreementAlgorithm, senderKeyAgreementKey, params);
      // The agreement has only two parties, so the recipient's public key is applied as the last
      // and only phase.
      keyAgreement.doPhase(recipientKeyAgreementKey, true);
      return keyAgreement.generateSecret(derivedAlgorithmName);
    } else {
      throw new Exception("Key Agreement method " 
        + keyAgreementAlgorithm.getAlgorithm().getName()
        + " not supported!");
    }
  }
  
  /**
   * Check if the domain paramters of the PrivateKey is equivalent to the
   * domain parameters of the PublicKey.
   * @param senderPrivateKey
   *   The private key of the message sender.
   * @param recipientPublicKey
   *   The public key of the message recipient.
   * @throws InvalidParameterException
   *   The domain paramters of the two keys do not match.
   */
  protected void checkDomainParameters(PrivateKey senderPrivateKey, PublicKey recipientPublicKey) 
    throws InvalidParameterException {
    String algorithm = senderPrivateKey.getAlgorithm();
    // DH keys are compared by p and g only. If either key carries no parameters, the check is
    // skipped and the keys are accepted.
    if (algorithm.equalsIgnoreCase("DH")) {
      DHKey senderKey = (DHPrivateKey)senderPrivateKey;
      DHKey recipientKey = (DHPublicKey)recipientPublicKey;
      DHParameterSpec senderParams = senderKey.getParams();
      DHParameterSpec recipientParams = recipientKey.getParams();
      if (senderParams != null 
        && recipientParams != null
        && (!senderParams.getP().equals(recipientParams.getP())
        || !senderParams.getG().equals(recipientParams.getG()))) {
          throw new InvalidParameterException("Different domain parameters for DH!");
      }
    } else {
      try {
        // this does not check whether the algorithms of the two keys
        // are the same
        ASN1Object keyInfo = DerCoder.decode(senderPrivateKey.getEncoded());
        // In a PKCS#8 PrivateKeyInfo, component 1 is the private key AlgorithmIdentifier, whose
        // parameter holds the domain parameters.
        AlgorithmID algorithmID = new AlgorithmID(keyInfo.getComponentAt(1));
        ASN1Object algParams = algorithmID.getParameter();
        // Domain parameters are compared only when both keys carry them, and the comparison is on
        // their DER encodings byte for byte.
        if (algParams != null) {
          ASN1Object publicKeyInfo = DerCoder.decode(recipientPublicKey.getEncoded());
          algorithmID = new AlgorithmID(publicKeyInfo.getComponentAt(0));
          ASN1Object publicParams = algorithmID.getParameter();
          if (publicParams != null) {
            if (!CryptoUtils.equalsBlock(DerCoder.encode(algParams), 
              DerCoder.encode(publicParams))) {
                throw new InvalidParameterException("Different domain parameters for " + algorithm);
            }
          }
        }
      } catch (Exception e) {
        // Any failure while decoding or comparing is reported as the same domain parameter
        // mismatch.
        throw new InvalidParameterException("Different domain parameters for " + algorithm);
      }
    }
  }

  /**
   * Sign the DER encoded signed attributes with the private key.
   * @param signatureAlgorithm
   *   The signature algorithm used for signing.
   * @param digestAlgorithm
   *   The digest algorithm (used to build the RSA signature name).
   * @param senderPrivateKey
   *   The sender's private key to generate the signature.
   * @param toBeSigned
   *   The data to be signed.
   * @return
   *   The signature value.
   * @throws Exception
   *   If the signature algorithm is not supported. 
   */
  protected byte[] calculateSignatureFromSignedAttributes(
      AlgorithmID signatureAlgorithm, 
      AlgorithmID digestAlgorithm,
      PrivateKey senderPrivateKey, byte[] toBeSigned) 
  throws Exception {
    Signature signer;
    // The JCA signature name is built from the digest's implementation name plus "WithRSA"; for
    // example, an implementation name "SHA256" gives "SHA256WithRSA". Other algorithms take their
    // instance from the signature AlgorithmID itself, so digestAlgorithm is not used in that case.
    if (signatureAlgorithm.getImplementationName() == IMPLEMENTATION_NAME_RSA) {
      String digestName = digestAlgorithm.getImplementationName();
      String signatureName = digestName + "WithRSA";
      signer = getSignature(signatureName, SIGNATURE_SIGN, senderPrivateKey);
    } else {
      signer = getSignature(signatureAlgorithm, SIGNATURE_SIGN, senderPrivateKey);
    } 
    // The full encoded attributes are fed in, and the Signature hashes them itself; compare
    // calculateSignatureFromHash, which takes an existing hash.
    signer.update(toBeSigned);
    return signer.sign();
  }
  
  /**
   * Calculate a signature from a given digest. For RSA a DigestInfo is
   * built and encrypted with the private key; for DSA and ECDSA a raw
   * signature over the digest is calculated.
   * @param signatureAlgorithm
   *   The signature algorithm used for signing.
   * @param digestAlgorithm
   *   The digest algorithm implied by digest.
   * @param senderPrivateKey
   *   The sender's private key to generate the signature.
   * @param digest
   *   The digest of the value the signature should be generated over.
   * @return
   *   The signature value.
   * @throws Exception
   *   If the signature algorithm is not supported. 
   */
  protected byte[] calculateSignatureFromHash(
    AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm, PrivateKey senderPrivateKey,
    byte[] digest)
  throws Exception {
    byte[] signature = null;
    String s = signatureAlgorithm.getImplementationName();
    // For RSA the DigestInfo (digest AlgorithmID plus the given hash) is encrypted with the
    // private key using PKCS#1 padding. The precomputed hash is therefore signed without being
    // hashed again, so digest must have been produced with digestAlgorithm.
    if (s == IMPLEMENTATION_NAME_RSA) {
      // self constructed DigestInfo. 
      byte[] digestInfo = new DigestInfo(
        digestAlgorithm, digest).toByteArray();
      Cipher cipher = getCipher(
        ALG_CIPHER_RSA_SIGN, CIPHER_ENCRYPT, senderPrivateKey, null);
      signature = cipher.doFinal(digestInfo);
    } else if (s == IMPLEMENTATION_NAME_DSA) {
      // The raw DSA and ECDSA signatures take the digest as their whole input and do no hashing of
      // their own; the digest bytes are passed unchanged.
      String signatureName = ALG_SIGNATURE_RAWDSA;
      Signature signer = getSignature(signatureName, SIGNATURE_SIGN, senderPrivateKey);
      signer.update(digest);
      signature = signer.sign();
    } else if (s == IMPLEMENTATION_NAME_ECDSA) {
      String signatureName = ALG_SIGNATURE_RAWECDSA;
      Signature signer = getSignature(signatureName, SIGNATURE_SIGN, senderPrivateKey);
      signer.update(digest);
      signature = signer.sign();
    } else {
      throw new NoSuchAlgorithmException("Algorithm " 
        + signatureAlgorithm.getAlgorithm().getName() + " not supported!");
    } 
    return signature;
  }
  
  /**
   * Verify a signature over the DER encoded signed attributes with the
   * sender's public key.
   * @param keyAlgorithm
   *   The signature algorithm.
   * @param digestAlgorithm
   *   The digest algorithm (used to build the RSA signature name).
   * @param verifier
   *   The public key to check the signature.
   * @param digest
   *   The signed data.
   * @param signature
   *   The signature to be verified.
   * @return
   *   true if the signature is valid, false otherwise.
   * @throws Exception
   *   If the signature algorithm is not supported.
   */
  protected boolean verifySignatureFromSignedAttributes(
    AlgorithmID keyAlgorithm, AlgorithmID digestAlgorithm,
    PublicKey verifier, byte[] digest, byte[] signature) 
  throws Exception {
    Signature verify;
    // Mirrors calculateSignatureFromSignedAttributes: the RSA name is built from the digest, and
    // every other algorithm uses keyAlgorithm directly.
    if (keyAlgorithm.getImplementationName() == IMPLEMENTATION_NAME_RSA) {
      String digestName = digestAlgorithm.getImplementationName();
      String signatureName = digestName + "WithRSA";
      verify = getSignature(signatureName, SIGNATURE_VERIFY, verifier);
    } else {
      verify = getSignature(keyAlgorithm, SIGNATURE_VERIFY, verifier);
    }
    // The bytes passed in are hashed by the Signature, so they must be the signed content and not
    // a precomputed hash.
    verify.update(digest);
    return verify.verify(signature);
  }
  
  /**
   * Verify a signature calculated from a message digest.
   * @param keyAlgorithm
   *   The signature algorithm to be used for verifying.
   * @param digestAlgorithm
   *   The digest algorithm implied by the digest.
   * @param senderPublicKey
   *   The public key to check the signature.
   * @param messageDigest
   *   The digest of the value to be verified.
   * @param signature
   *   The signature to be verified.
   * @return
   *   true if the signature is valid, false otherwise.
   * @throws SignatureException
   *   If the digest algorithm in the RSA DigestInfo does not match.
   * @throws Exception
   *   If a needed algorithm was not supported 
   */
  protected boolean verifySignatureFromHash(
    AlgorithmID keyAlgorithm, AlgorithmID digestAlgorithm,
    PublicKey senderPublicKey, byte[] messageDigest, byte[] signature) 
  throws Exception {
    boolean verified = false;
    String algorithmName = keyAlgorithm.getImplementationName();
    if (algorithmName == IMPLEMENTATION_NAME_RSA) {
      // The RSA check reverses the signing step: decrypting with the public key recovers the
      // DigestInfo. A digest AlgorithmID that differs from the expected one throws a
      // SignatureException instead of returning false, and a decryption failure also propagates as
      // an exception.
      Cipher cipher = getCipher(ALG_CIPHER_RSA_VERIFY, CIPHER_DECRYPT, 
        senderPublicKey, null);
      byte[] digest = cipher.doFinal(signature);
      DigestInfo digestInfo = new DigestInfo(digest);
      if (!digestAlgorithm.equals(digestInfo.getDigestAlgorithm())) {
        throw new SignatureException("Digest AlgorithmID mismatch!");
      }
      // Only the digest bytes are compared here; the algorithm was already matched above.
      verified = CryptoUtils.equalsBlock(messageDigest, digestInfo.getDigest());
    } else if (algorithmName == IMPLEMENTATION_NAME_DSA) {
      Signature verify = getSignature(
          ALG_SIGNATURE_RAWDSA, SIGNATURE_VERIFY, senderPublicKey); 
      verify.update(messageDigest);
      verified = verify.verify(signature);
    } else if (algorithmName == IMPLEMENTATION_NAME_ECDSA) {
      Signature verify = getSignature(
          ALG_SIGNATURE_RAWECDSA, SIGNATURE_VERIFY, senderPublicKey); 
      verify.update(messageDigest);
      verified = verify.verify(signature);
    } else {
      throw new NoSuchAlgorithmException("Algorithm " 
          + keyAlgorithm.getAlgorithm().getName() 
          + " not supported!");
    }
    return verified;
  }

  /**
   * Wrap a given SecretKey with a key encryption key.
   * @param secretKey
   *   the secret key to be wrapped.
   * @param keyEncryptionAlgorithm
   *   the algorithm identifier for the key encryption algorithm
   * @param keyEncryptionKey
   *   the key used to encrypt secret key
   * @param algorithmParameters
   *   Parameters needed to be used in addition to the keyEncryptionKey.
   * @return
   *   the wrapped (encrypted) key
   */
  protected byte[] wrapKey(SecretKey secretKey, 
      AlgorithmID keyEncryptionAlgorithm,
      SecretKey keyEncryptionKey,      
      AlgorithmParameters algorithmParameters) 
  throws Exception {
    // Getting the cipher in wrap mode writes the parameters it used into keyEncryptionAlgorithm,
    // so that AlgorithmID is changed as a side effect.
    Cipher wrapCipher = getCipher(keyEncryptionAlgorithm, CIPHER_WRAP, keyEncryptionKey, algorithmParameters);
    return wrapCipher.wrap(secretKey);
  }

  /**
   * Unwrap a wrapped SecretKey with a key encryption key.
   * @param encryptedKey
   *   the wrapped key to be decrypted 
   * @param keyEncryptionAlgorithm
   *   the algorithm used to decrypt the key
   * @param keyDecryptionKey
   *   the key used to decrypt encryptedKey
   * @param algorithmParameters
   *   Parameters needed to be used in addition to the keyDecryptionKey.
   * @param keyAlgorithm
   *   the algorithm the resulting key is to be used with.
   * @return SecretKey
   *   the resulting secret key
   * @throws Exception
   *   if decryption failed.
   */
  protected SecretKey unwrapKey(byte[] encryptedKey, 
      AlgorithmID keyEncryptionAlgorithm, 
      SecretKey keyDecryptionKey,      
      AlgorithmParameters algorithmParameters,
      String keyAlgorithm) 
  throws Exception {
    Cipher unwrapCipher = getCipher(keyEncryptionAlgorithm, CIPHER_UNWRAP, keyDecryptionKey, algorithmParameters);
    // keyAlgorithm becomes the algorithm name of the returned key. The result is cast to
    // SecretKey, which matches the SECRET_KEY key type requested.
    return (SecretKey)unwrapCipher.unwrap(encryptedKey, keyAlgorithm, Cipher.SECRET_KEY);
  }

}
