// Stand-in for IAIK's iaik.asn1.UTF8String: value is a String; BouncyCastle's DERUTF8String encodes it.
package iaik.asn1;

import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERUTF8String;

public class UTF8String extends ASN1Object {

  private final String value;

  public UTF8String(String value) {
    asnType = ASN.UTF8String;
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  ASN1Primitive toBC() {
    return new DERUTF8String(value);
  }

  /** Parses a distinguished name string and writes it in RFC 2253 form (order, escaping). */
  public static String getRFC2253String(String name) throws RFC2253NameParserException {
    return new RFC2253NameParser(name).parse().getRFC2253String();
  }

  public static String getStringFromUTF8Encoding(byte[] utf8) {
    return new String(utf8, StandardCharsets.UTF_8);
  }
}
