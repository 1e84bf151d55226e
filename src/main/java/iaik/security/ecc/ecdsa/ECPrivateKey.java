package iaik.security.ecc.ecdsa;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs8.PrivateKeyInfo;
import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.interfaces.ECDSAPrivateKey;
import iaik.security.ecc.interfaces.ECDSAPublicKey;
import iaik.security.ecc.math.ecgroup.CoordinateTypes;
import iaik.security.ecc.math.ecgroup.ECGroupException;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.security.ecc.parameter.ECCParameterFactory;
import iaik.security.ecc.spec.ECCParameterSpec;
import iaik.security.ecc.spec.ECDSAPrivateKeySpec;
import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * A class representing an ECDSA private key.
 */
public class ECPrivateKey extends PrivateKeyInfo
                              implements ECDSAPrivateKey
{
  /** The DER encoded part of the key */
  private transient ASN1 encoded;

  /** The public point on the curve */
  private ECPoint publicPoint;

  /** The domain parameters attached to this key */
  private ECDSAParameter parameter;

  /** The secret exponent */
  private BigInteger s;

  /** The ECDSA object identifier */
  public static final ObjectID OID = new ObjectID("1.2.840.10045.2.1");

  /** Constant for ASN version number */
  public static final INTEGER EC_PRIVATE_KEY_VERSION = new INTEGER(1);

  /** The names of the algorithm this key can be used for */
  protected static final String ALGORITHM = "ECDSA";

  /**
   * Output information about this key.
   */
  public String toString()
  {
    String ret = "ECDSA Private Key\nDomain Parameter: "+parameter.toString()+"\n";
    if (publicPoint != null)
      ret = ret + "\nPublic Key: "+publicPoint.toString();
    return ret;
  }

  /**
   * Create the initial encoded key part.
   */
  private void buildEncoding()
  {
    try
    {
      SEQUENCE seq = new SEQUENCE();
      seq.addComponent(EC_PRIVATE_KEY_VERSION);
      seq.addComponent(new OCTET_STRING(s.toByteArray()));
      if (publicPoint != null)
      {
        ASN1Object obj = publicPoint.toASN1Object();
        BIT_STRING bitStr = new BIT_STRING((byte[])obj.getValue());
        seq.addComponent(new CON_SPEC(1, bitStr));
      }
      encoded = new ASN1(seq);

      private_key_algorithm = new AlgorithmID(OID,parameter.toASN1Object());
    }catch (Exception e)
    {
      throw new InternalErrorException(e);
    }
    createPrivateKeyInfo();
  }

  /**
   * Decode a key.
   */
  public void decode(byte[] encode) throws InvalidKeyException
  {
    try
    {
      encoded = new ASN1(encode);
    }catch (Exception e) {throw new InvalidKeyException(e.toString());}

    ASN1Object par = private_key_algorithm.getParameter();
    if (par == null)
      throw new InvalidKeyException("No ECDSA Private Key: NoParameters specified");

    try
    {
      if (par.isA(ASN.ObjectID) == true)
      {
        ObjectID oid = (ObjectID) par;
        ECCParameterSpec epspec = ECCParameterFactory.getInstance().getParameterByOID((String) oid.getValue());
        if (epspec == null)
          throw new InvalidKeyException("Unknown parameter oid "+oid.toString());
        parameter = new ECDSAParameter(epspec, CoordinateTypes.getDefaultCoordinates(epspec.getA().getField().getFieldId()));
      } else
        parameter = new ECDSAParameter(par);

      SEQUENCE seq = (SEQUENCE) encoded.toASN1Object();
      if (!((BigInteger) ((INTEGER) seq.getComponentAt(0)).getValue()).equals((BigInteger)EC_PRIVATE_KEY_VERSION.getValue()))
        throw new InvalidKeyException("Wront private key version nummer");

      OCTET_STRING osec = (OCTET_STRING) seq.getComponentAt(1);

      s = new BigInteger(1, (byte[])osec.getValue());
      if (seq.countComponents() == 3)
      {
        CON_SPEC cs = (CON_SPEC)seq.getComponentAt(2);
        if (((ASN1Object)cs).getAsnType().getTag() != 1)
          throw new InvalidKeyException("Parameters mustn't be defined in the privateKey section");

        BIT_STRING bs = (BIT_STRING) cs.getValue();
        publicPoint = new ECPoint((byte[])bs.getValue(), parameter.getG().getCurve());
      }
    }catch (ECGroupException gex) {throw new InvalidKeyException(gex.toString());}
    catch (Throwable thr) {throw new InvalidKeyException(thr.toString());}

  }

  /**
   * Encode the key.
   * Only the encoded part of the superclass is returned.
   */
  protected byte[] encode()
  {
    return encoded.toByteArray();
  }

  /**
   * get the corresponding public key to this key.
   */
  public ECDSAPublicKey getPublicKey()
  {
    return new ECPublicKey(parameter, publicPoint);
  }

  /**
   * get the algorithm for this key.
   * This will allways return "ECDSA".
   */
  public String getAlgorithm()
  {
    return ALGORITHM;
  }

  /**
   * Get the domain parameters for this key.
   */
  public ECDSAParams getParameter()
  {
    return parameter;
  }

  /**
   * Get the secret exponent for this key.
   */
  public BigInteger getS()
  {
    return s;
  }

  /**
   * Create a key from an input stream.
   */
  public ECPrivateKey(InputStream in)
    throws IOException, InvalidKeyException
  {
    super(in);
  }

  /**
   * Create a key from an encoded byte array.
   */
  public ECPrivateKey(byte[] encoded)
    throws InvalidKeyException
  {
    super(encoded);
  }

  /**
   * Create a key from a specification.
   */
  public ECPrivateKey(ECDSAPrivateKeySpec spec)
  {
    this.parameter =new  ECDSAParameter(spec.getG(), spec.getR(), spec.getK());
    s = spec.getS();
    publicPoint = null;

    buildEncoding();
  }

  /**
   * Create a new key
   */
  public ECPrivateKey(ECDSAParameter parameter, BigInteger s, ECPoint pub)
  {
    this.parameter = parameter;
    this.s = s;
    publicPoint = pub;

    buildEncoding();
  }
}
