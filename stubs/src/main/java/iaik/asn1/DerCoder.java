// Stand-in for IAIK's iaik.asn1.DerCoder: DER encoding and decoding of the ASN.1 tree, handed to
// BouncyCastle (org.bouncycastle.asn1); tags registered with ASN.register decode into their classes.
package iaik.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import iaik.utils.InternalErrorException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1NumericString;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1PrintableString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.BERTags;

public class DerCoder {

  public static byte[] encode(ASN1Object obj) {
    try {
      return obj.toBC().getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new InternalErrorException(e);
    }
  }

  public static ASN1Object decode(byte[] der) throws CodingException {
    try {
      return fromBC(ASN1Primitive.fromByteArray(der));
    } catch (IOException | RuntimeException | ReflectiveOperationException e) {
      throw new CodingException("cannot decode: " + e);
    }
  }

  static ASN1Object fromBC(ASN1Primitive p) throws IOException, ReflectiveOperationException {
    if (p instanceof ASN1Integer) {
      return new INTEGER(((ASN1Integer) p).getValue());
    } else if (p instanceof ASN1OctetString) {
      return new OCTET_STRING(((ASN1OctetString) p).getOctets());
    } else if (p instanceof ASN1BitString) {
      return new BIT_STRING(((ASN1BitString) p).getBytes(), ((ASN1BitString) p).getPadBits());
    } else if (p instanceof ASN1ObjectIdentifier) {
      return new ObjectID(((ASN1ObjectIdentifier) p).getId());
    } else if (p instanceof ASN1UTF8String) {
      return new UTF8String(((ASN1String) p).getString());
    } else if (p instanceof ASN1PrintableString) {
      return new PrintableString(((ASN1String) p).getString());
    } else if (p instanceof ASN1NumericString) {
      return new NumericString(((ASN1String) p).getString());
    } else if (p instanceof ASN1GeneralizedTime) {
      return new GeneralizedTime(((ASN1GeneralizedTime) p).getTimeString());
    } else if (p instanceof ASN1Sequence || p instanceof ASN1Set) {
      // Sets decode to an anonymous ConstructedType marked ASN.SET, not to an instance of IAIK's
      // SET class, so a caller can recognize one only through isA(ASN.SET).
      ConstructedType c = p instanceof ASN1Sequence ? new SEQUENCE() : new ConstructedType(ASN.SET) { };
      for (ASN1Encodable e : p instanceof ASN1Sequence ? ((ASN1Sequence) p).toArray() : ((ASN1Set) p).toArray()) {
        c.addComponent(fromBC(e.toASN1Primitive()));
      }
      return c;
    } else if (p instanceof ASN1TaggedObject) {
      ASN1TaggedObject t = (ASN1TaggedObject) p;
      boolean constructed = (t.getEncoded()[0] & BERTags.CONSTRUCTED) != 0;
      Class<?> own = ASN.lookup(t.getTagClass(), t.getTagNo());
      if (own != null && !constructed) {
        byte[] contents = ((ASN1OctetString) t.getBaseUniversal(false, BERTags.OCTET_STRING)).getOctets();
        ASN1Object o = (ASN1Object) own.getDeclaredConstructor().newInstance();
        o.decode(contents.length, new ByteArrayInputStream(contents));
        return o;
      } else if (t.getTagClass() == BERTags.CONTEXT_SPECIFIC) {
        if (!constructed) {
          return new CON_SPEC(t.getTagNo(), fromBC(t.getBaseUniversal(false, BERTags.OCTET_STRING)), true);
        } else if (t.isExplicit()) {
          return new CON_SPEC(t.getTagNo(), fromBC(t.getExplicitBaseObject().toASN1Primitive()));
        }
        return new CON_SPEC(t.getTagNo(), fromBC(t.getBaseUniversal(false, BERTags.SEQUENCE)), true);
      }
    }
    // NULL, BOOLEAN, ENUMERATED and UTCTime values end up in Other here, whereas IAIK decodes them
    // to its own classes of those names, so an instanceof test against such a class never matches
    // a decoded value.
    return new Other(p);
  }

  /** Any other type (NULL, BOOLEAN, ENUMERATED, UTCTime, other strings, other tags), kept as decoded. */
  static final class Other extends ASN1Object {

    private final ASN1Primitive p;

    Other(ASN1Primitive p) throws IOException {
      this.p = p;
      if (p instanceof ASN1TaggedObject) {
        asnType = new ASN(((ASN1TaggedObject) p).getTagNo(), "TAGGED", ((ASN1TaggedObject) p).getTagClass());
      } else {
        asnType = new ASN(p.getEncoded()[0] & 0x1f, p.getClass().getSimpleName(), ASN.UNIVERSAL);
      }
    }

    public Object getValue() {
      if (p instanceof ASN1String) {
        return ((ASN1String) p).getString();
      } else if (p instanceof ASN1Boolean) {
        return ((ASN1Boolean) p).isTrue();
      } else if (p instanceof ASN1Enumerated) {
        return ((ASN1Enumerated) p).getValue();
      } else if (p instanceof ASN1UTCTime) {
        return ((ASN1UTCTime) p).getTime();
      }
      return null;
    }

    ASN1Primitive toBC() {
      return p;
    }
  }
}
