// Stand-in for IAIK's iaik.utils.RFC2253NameParser: parses an RFC 2253 name string (most specific RDN
// first) into a Name, handed to BouncyCastle's X500Name parser.
package iaik.utils;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class RFC2253NameParser {

  private final String name;

  public RFC2253NameParser(String name) {
    this.name = name;
  }

  public Name parse() throws RFC2253NameParserException {
    try {
      List<RDN> rdns = Arrays.asList(new X500Name(BCStyle.INSTANCE, name).getRDNs());
      Collections.reverse(rdns);
      return new Name(DerCoder.decode(new X500Name(rdns.toArray(new RDN[0])).getEncoded()));
    } catch (Exception e) {
      throw new RFC2253NameParserException("cannot parse \"" + name + "\": " + e.getMessage());
    }
  }
}
