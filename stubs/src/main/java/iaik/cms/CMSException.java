// Stand-in for IAIK's iaik.cms.CMSException: the checked exception of CMS processing.
package iaik.cms;

public class CMSException extends Exception {

  public CMSException(String message) {
    super(message);
  }
}
