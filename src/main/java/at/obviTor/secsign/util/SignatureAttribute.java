/*
 * Mutable holder for one signature attribute, made of an int type, a name, a content string and a
 * details string, all set by the constructor and changeable one by one.
 */
package at.obviTor.secsign.util;

public class SignatureAttribute {

  /**
   * Type codes meant for iType; the constructor and setType accept any int without checking it
   * against these.
   */
  public static final int SIG_ATTR_CONTENTTYPE = 1;
  public static final int SIG_ATTR_CERTIFICATE = 2;
  public static final int SIG_ATTR_SIGNINGTIME = 3;

  private int iType;

  private String sName;

  private String sContent;

  private String sDetails;

  public SignatureAttribute(int iType, String sName, String sContent, String sDetails) {
    this.iType = iType;
    this.sName = sName;
    this.sContent = sContent;
    this.sDetails = sDetails;
  }

  public String getContent() {
    return sContent;
  }

  public String getDetails() {
    return sDetails;
  }

  public String getName() {
    return sName;
  }

  public int getType() {
    return iType;
  }

  public void setContent(String sContent) {
    this.sContent = sContent;
  }

  public void setDetails(String sDetails) {
    this.sDetails = sDetails;
  }

  public void setName(String sName) {
    this.sName = sName;
  }

  public void setType(int iType) {
    this.iType = iType;
  }

}
