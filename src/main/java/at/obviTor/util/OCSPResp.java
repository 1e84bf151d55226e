/*
 * Pairs a numeric certificate-check outcome with a readable message, as returned by OCSPReq.
 */
package at.obviTor.util;

public class OCSPResp
{
	/**
	 * Values set by OCSPReq: 0 ok, 1 chain not built or untrusted, 2 date check failed, 3 OCSP
	 * query failed, 4 revoked, 5 on hold.
	 */
	public int iOCSPStatus;
	public String sMessage;

	public OCSPResp (int iOCSPStatus, String sMessage)
	{
		this.iOCSPStatus = iOCSPStatus;
		this.sMessage = sMessage;
	}

}
