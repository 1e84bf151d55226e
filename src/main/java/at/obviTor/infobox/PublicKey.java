/*
 * Wraps a java.security.PublicKey and serializes it into a CitizenPublicKey DOM element whose
 * content depends on the key's runtime type. toElement picks an RSA, DSA or ECDSA layout and
 * builds elements through Intermediate, passing namespace and prefix keys rather than URIs. RSA
 * and DSA integers are converted by bigInteger2Base64, while ECDSA coordinates are written as
 * decimal text. Callers such as PublicKeyResolverImpl create an instance and assign publicKey_
 * before calling toElement.
 */
package at.obviTor.infobox;

import at.obviTor.util.Log;

import iaik.security.dsa.DSAPublicKey;
import iaik.security.ecc.interfaces.ECDSAPublicKey;
import iaik.security.rsa.RSAPublicKey;

import java.math.BigInteger;
 
/**
 * Class <class>PublicKey</class> represents the public key from the
 * certificated key pair in XML data structure.
 *
 */
public class PublicKey {
  /**
   * Must be set before toElement; any type other than the three IAIK key types handled there makes
   * toElement throw.
   */
  public              java.security.PublicKey                     publicKey_;
  //
  private static                      Namespaces namespaces                    = null;
  private static                        Prefixes prefixes                      = null;

  /**
   * Static and assigned only by the constructor, so toElement and bigInteger2Base64 rely on at
   * least one PublicKey having been constructed.
   */
  private static Log log;                          // Log


  /**
   * Constructs the XML data structure PublicKey.
   *
   */
  public PublicKey() {
    log = Log.getInstance();

    // logging
    log.write("class PublicKey: Constructor: start", 2);
    //
    namespaces = new Namespaces();
    // Fresh Namespaces and Prefixes objects go into static fields that are shared by all
    // instances, so each construction replaces them for every instance.
    prefixes = new Prefixes();
  }

  /**
   * Creates an XML Element containing the CitizenPublicKey.
   * <br>
   * Possible Elements:
   * <br>
   * &lt;xs:element name="CitizenPublicKey" type="id:CitizenPublicKeyType"/&gt;
   * <br>
   * &lt;xs:complexType name="CitizenPublicKeyType"&gt;<br>
   * &nbsp;&nbsp;&lt;xs:choice&gt;<br>
   * &nbsp;&nbsp;&nbsp;&nbsp;&lt;xs:element ref="dsig:DSAKeyValue"/&gt;<br>
   * &nbsp;&nbsp;&nbsp;&nbsp;&lt;xs:element ref="ecdsa:ECDSAKeyValue"/&gt;<br>
   * &nbsp;&nbsp;&nbsp;&nbsp;&lt;xs:element ref="id:RSAKeyValue"/&gt;<br>
   * &nbsp;&nbsp;&lt;/xs:choice&gt;<br>
   * &lt;/xs:complexType&gt;<br>
   * <br>
   * &lt;xs:element name="RSAKeyValue" type="dsig:RSAKeyValueType"/&gt;<br>
   * &lt;xs:element name="DSAKeyValue" type="dsig:DSAKeyValueType"/&gt;<br>
   * &lt;xs:element name="ECDSAKeyValue" type="ecdsa:ECDSAKeyValueType"/&gt;<br>
   * <br>
   * &lt;xs:complexType name="RSAKeyValueType"&gt;<br>
   * &nbsp;&nbsp;&lt;xs:sequence&gt;<br>
   * &nbsp;&nbsp;&nbsp;&nbsp;&lt;xs:element ref="dsig:Modulus"/&gt;<br>
   * &nbsp;&nbsp;&nbsp;&nbsp;&lt;xs:element ref="dsig:Exponent"/&gt;<br>
   * &nbsp;&nbsp;&lt;/xs:sequence&gt;<br>
   * &lt;/xs:complexType&gt;<br>
   * <br>
   * &lt;xs:complexType name="DSAKeyValueType"&gt;<br>
   * &nbsp;&nbsp;&lt;xs:sequence&gt;<br>
   * &nbsp;&nbsp;&nbsp;&nbsp;&lt;xs:element ref="dsig:P"/&gt;<br>
   * &nbsp;&nbsp;&nbsp;&nbsp;&lt;xs:element ref="dsig:Q"/&gt;<br>
   * &nbsp;&nbsp;&nbsp;&nbsp;&lt;xs:element ref="dsig:G"/&gt;<br>
   * &nbsp;&nbsp;&nbsp;&nbsp;&lt;xs:element ref="dsig:Y"/&gt;<br>
   * &nbsp;&nbsp;&nbsp;&nbsp;&lt;xs:element ref="dsig:J" minOccurs="0"/&gt;<br>
   * &nbsp;&nbsp;&nbsp;&nbsp;&lt;xs:element ref="dsig:Seed" minOccurs="0"/&gt;<br>
   * &nbsp;&nbsp;&nbsp;&nbsp;&lt;xs:element ref="dsig:PgenCounter" minOccurs="0"/&gt;<br>
   * &nbsp;&nbsp;&lt;/xs:sequence&gt;<br>
   * &lt;/xs:complexType&gt;<br>
   * <br>
   * &lt;xs:complexType name="ECDSAKeyValueType"&gt;<br>
   * &nbsp;&nbsp;&lt;xs:sequence&gt;<br>
   * &nbsp;&nbsp;&nbsp;&nbsp;&lt;xs:element ref="ecdsa:DomainParameters"/&gt;<br>
   * &nbsp;&nbsp;&nbsp;&nbsp;&lt;xs:element ref="ecdsa:PublicKey"/&gt;<br>
   * &nbsp;&nbsp;&lt;/xs:sequence&gt;<br>
   * &lt;/xs:complexType&gt;<br>
   * <br>
   * @return Element, represents the XML Element containing the CitizenPublicKey
   */
  public org.w3c.dom.Element toElement(org.w3c.dom.Document doc)
      throws java.lang.Exception {
    // logging
    log.write("class PublicKey: toElement: start", 2);
    
    // The root uses the identity-link keys, the same ones PersonData uses for its own root
    // element.
    org.w3c.dom.Element rootCPK = Intermediate.createElement(doc,
        PersonData.PROP_NAMESPACE_IL_, PersonData.PROP_NS_PREFIX_IL_,
        "CitizenPublicKey");
    // The instanceof checks run in order and the first match wins; each branch adds its own
    // whitespace text nodes around the single child it appends.
    if (publicKey_ instanceof RSAPublicKey) {
      log.write("class PublicKey: toElement: instance of RSAPublicKey",
          2);
      //
      rootCPK.appendChild(doc.createTextNode("\n    "));
      RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey_;
      //
      org.w3c.dom.Element rootRKV = Intermediate.createElement(doc,
          "namespace.xmldsig", "namespacePrefix.xmldsig",
          "RSAKeyValue");
      rootCPK.appendChild(rootRKV);
      rootRKV.appendChild(doc.createTextNode("\n      "));
      // Modulus comes before Exponent, following the RSAKeyValueType sequence; both are unsigned
      // big-endian Base64 once bigInteger2Base64 drops any sign byte.
      rootRKV.appendChild(Intermediate.createElementWithText(doc,
          "namespace.xmldsig", "namespacePrefix.xmldsig",
          "Modulus", bigInteger2Base64(rsaPublicKey.getModulus())));
      rootRKV.appendChild(doc.createTextNode("\n      "));
      rootRKV.appendChild(Intermediate.createElementWithText(doc,
          "namespace.xmldsig", "namespacePrefix.xmldsig",
          "Exponent", bigInteger2Base64(rsaPublicKey.getPublicExponent())));
      rootRKV.appendChild(doc.createTextNode("\n    "));
      rootCPK.appendChild(doc.createTextNode("\n  "));
    }
    else if (publicKey_ instanceof DSAPublicKey) {
      log.write("class PublicKey: toElement: instance of DSAPublicKey",
          2);
      //
      rootCPK.appendChild(doc.createTextNode("\n    "));
      DSAPublicKey dsaPublicKey = (DSAPublicKey) publicKey_;
      //
      org.w3c.dom.Element rootDKV = Intermediate.createElement(doc,
          "namespace.xmldsig", "namespacePrefix.xmldsig",
          "DSAKeyValue");
      rootCPK.appendChild(rootDKV);
      rootDKV.appendChild(doc.createTextNode("\n      "));
      // P, Q and G come from the key's domain parameters and Y from the key itself, in schema
      // order; the optional J, Seed and PgenCounter are not written.
      rootDKV.appendChild(Intermediate.createElementWithText(doc,
          "namespace.xmldsig", "namespacePrefix.xmldsig",
          "P", bigInteger2Base64(dsaPublicKey.getParams().getP())));
      rootDKV.appendChild(doc.createTextNode("\n      "));
      rootDKV.appendChild(Intermediate.createElementWithText(doc,
          "namespace.xmldsig", "namespacePrefix.xmldsig",
          "Q", bigInteger2Base64(dsaPublicKey.getParams().getQ())));
      rootDKV.appendChild(doc.createTextNode("\n      "));
      rootDKV.appendChild(Intermediate.createElementWithText(doc,
          "namespace.xmldsig", "namespacePrefix.xmldsig",
          "G", bigInteger2Base64(dsaPublicKey.getParams().getG())));
      rootDKV.appendChild(doc.createTextNode("\n      "));
      rootDKV.appendChild(Intermediate.createElementWithText(doc,
          "namespace.xmldsig", "namespacePrefix.xmldsig",
          "Y", bigInteger2Base64(dsaPublicKey.getY())));
      rootDKV.appendChild(doc.createTextNode("\n    "));
      rootCPK.appendChild(doc.createTextNode("\n  "));
    }
    else if (publicKey_ instanceof ECDSAPublicKey) {
      log.write("class PublicKey: toElement: instance of ECDSAPublicKey",
          2);
      //
      rootCPK.appendChild(doc.createTextNode("\n    "));
      ECDSAPublicKey ecdsaPublicKey = (ECDSAPublicKey) publicKey_;
      //
      org.w3c.dom.Element rootEKV = Intermediate.createElement(doc,
          "namespace.ecdsa", "namespacePrefix.ecdsa",
          "ECDSAKeyValue");
      // ECDSAKeyValue holds DomainParameters followed by PublicKey, matching the ECDSAKeyValueType
      // sequence documented above.
      rootCPK.appendChild(rootEKV);
      //
      org.w3c.dom.Element rootDP = Intermediate.createElement(doc,
          "namespace.ecdsa", "namespacePrefix.ecdsa",
          "DomainParameters");
      rootEKV.appendChild(rootDP);
      // The curve is named by its OID as a URN, so a curve OID of 1.2.3 would give the text
      // urn:oid:1.2.3.
      rootDP.appendChild(Intermediate.createElementWithText(doc,
          "namespace.ecdsa", "namespacePrefix.ecdsa",
          "NamedCurve", "urn:oid:"+ecdsaPublicKey.getParameter().getOID()));
      //
      org.w3c.dom.Element rootEPK = Intermediate.createElement(doc,
          "namespace.ecdsa", "namespacePrefix.ecdsa",
          "PublicKey");
      rootEKV.appendChild(rootEPK);
      // X and Y are converted to BigInteger and written in decimal through toString, unlike the
      // Base64 used for RSA and DSA; no whitespace nodes are added inside ECDSAKeyValue.
      rootEPK.appendChild(Intermediate.createElementWithText(doc,
          "namespace.ecdsa", "namespacePrefix.ecdsa",
          "X", ecdsaPublicKey.getW().getCoordinates().getX().getValue()
                    .toBigInt().toString()));
      rootEPK.appendChild(Intermediate.createElementWithText(doc,
          "namespace.ecdsa", "namespacePrefix.ecdsa",
          "Y", ecdsaPublicKey.getW().getCoordinates().getY().getValue()
                    .toBigInt().toString()));
      rootCPK.appendChild(doc.createTextNode("\n  "));
    }
    else {
      // Any other key type ends serialization with an Exception naming the key's class, and
      // nothing built so far is returned.
      throw new Exception("\""+publicKey_.getClass().getName()+
                          "\" not implemented.");
    }
    
    return rootCPK;
  }

  /**
   * Creates a base 64 encoded String from a big integer. Possible leading
   * zero byte will be removed.
   * 
   * @param bi a big integer
   * @return String b64-representation of big integer
   */
  protected String bigInteger2Base64(BigInteger bi) {
    // logging
    log.write("class PublicKey: bigInteger2Base64: start", 
              2);
    //
    byte[] array = bi.toByteArray();
    // BigInteger.toByteArray is two's complement and adds a leading zero byte when the top bit of
    // a positive value is set; only that one byte is dropped, so 255 gives {0x00, 0xFF} and is
    // encoded from {0xFF}, while 127 gives {0x7F} unchanged.
    if (array[0] == 0) {
      // Zero gives the array {0x00}, so after this step an empty array is encoded.
      byte[] tmp = new byte[array.length - 1];
      System.arraycopy(array, 1, tmp, 0, array.length - 1);
      array = tmp;
    }
    try {
      return Intermediate.strictBase64Encode(array);
    }
    catch (Exception ex) {
      // Encoding failures surface as an unchecked RuntimeException with a fixed message; the
      // original exception is not attached.
      throw new RuntimeException("Internal error.");
    }
  }

}
