/*
 * Pairs an integer status code with a message in public fields.
 */
package at.obviTor.util;

public class CertStatusResp {
	
	public int iCertStatus;
	public String sMessage;
	
	public CertStatusResp(int certStatus, String message){
		iCertStatus = certStatus;
		sMessage = message;
	}

}
