// Stand-in for IAIK's iaik.asn1.structures.ChoiceOfTime: a UTCTime or GeneralizedTime string read as a
// Date by BouncyCastle.
package iaik.asn1.structures;

import iaik.asn1.ASN;

import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1UTCTime;

public class ChoiceOfTime {

  private final String time;
  private final boolean generalized;

  public ChoiceOfTime(String time, ASN type) {
    this.time = time;
    this.generalized = ASN.GeneralizedTime.equals(type);
  }

  public Date getDate() throws ParseException {
    return generalized ? new ASN1GeneralizedTime(time).getDate() : new ASN1UTCTime(time).getAdjustedDate();
  }
}
