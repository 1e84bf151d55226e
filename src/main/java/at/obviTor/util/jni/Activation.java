/*
 * Declares license-activation calls implemented in native code. Their results come back either as
 * an ActivationInfo record or as int status codes, and the three constants give fixed values to
 * compare those codes against.
 */
package at.obviTor.util.jni;

public class Activation
{
  /**
   * All three constants have the top bit set, so as Java ints they are negative;
   * ENCRYPTION_NO_ERROR equals Integer.MIN_VALUE.
   */
  public static final int UTILITY_NO_ERROR          = 0x80010000;
  public static final int ENCRYPTION_NO_ERROR       = 0x80000000;
  public static final int ENCRYPTION_DEMO_EXPIRED   = 0x80000009;

  public Activation()  {}
  
	public native ActivationInfo activate(String licenseKey, String company, String url, String proxyHost, String port, String user);
	public native ActivationInfo activate1(String licenseKey, String company, String url, String proxyHost, String port, String user, String biccString);
	public native ActivationInfo activate2(String licenseKey, String company, String url, String proxyHost, String port, String user, String password, String biccString);
	public native int isActivated();
	public native int IsError(int errorCode);
	public native int IsHTTPError(int errorCode);
	public native String GetErrorString(boolean longText, int errorCode);
	public native int CreateLicence(String fileName);
	public native ActivationInfo GetActivationState();
	public native void ActivateLicenceInfo(boolean activate);
}
