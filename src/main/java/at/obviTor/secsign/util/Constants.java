/*
 * Defines four shared string constants: a safe/normal pair and a matching pair whose names end in
 * _11.
 */
package at.obviTor.secsign.util;

public class Constants
{
	public static final String KEYBOX_CARD_SAFE = "safe";
	
	public static final String KEYBOX_CARD_NORMAL = "normal";
	
	public static final String KEYBOX_CARD_SAFE_11 = "SecureSignatureKeypair";
	
	public static final String KEYBOX_CARD_NORMAL_11 = "CertifiedKeypair";
}
