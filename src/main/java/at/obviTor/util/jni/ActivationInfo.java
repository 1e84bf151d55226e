/*
 * Record with public fields and no methods, returned by Activation's activate variants and by
 * GetActivationState.
 */
package at.obviTor.util.jni;

public class ActivationInfo
{
    public int errorCode;
    public boolean activated;
    public boolean demoExpired;
    public int daysRemaining;
    public boolean eCardEnabled;
    public boolean pdfEnabled;
    public String installDate;
    public String activationString;
    public boolean dtrust;
    public boolean auftragAT;
}
