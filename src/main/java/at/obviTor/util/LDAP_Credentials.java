package at.obviTor.util;

/**
 * LDAP-Zugang einer Zertifizierungsinstanz aus config/settings/ca.xml (Attribute Ldap, User, Pwd)
 */
public class LDAP_Credentials {
  public String sLDAP_URL;
  public String sUsername;
  public String sPW;
}
