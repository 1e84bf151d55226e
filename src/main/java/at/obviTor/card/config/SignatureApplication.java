/*
 * A TokenApplication for signing that holds several things: the aliases Token uses to find it, an
 * MSE string, an algorithm, a signature key, a signature certificate and a CA chain as
 * CardObjects. It also holds flags for compute-signature use, secure signature and secure viewer.
 * Key usage is stored as an int meant to take one of the KEYUSAGE constants, and the PIN name
 * comes from the signature key's Protection.
 */
package at.obviTor.card.config;

public class SignatureApplication extends TokenApplication {
  
  /**
   * Values intended for iKeyUsage; setKeyUsage stores any int without checking it against these.
   */
  public final static int KEYUSAGE_SIGNATURE = 1;
  public final static int KEYUSAGE_ENCRYPTION = 2;
  
  private String[] sAliases;
  private String sMSE;
  private String sAlgorithm;
  private CardObject sigKey;
  private CardObject signatureCertificate;
  private CardObject[] certificateChain;
  private boolean bUseComputeSig;
  private boolean bSecureSignature;
  private boolean bSecureViewer;
  private int iKeyUsage;
  
  public SignatureApplication(String sName, String sAID, boolean bUseComputeSig) {
  
    super(sName, sAID);
    
    // The secure viewer flag starts true, while the secure signature flag keeps the field default
    // of false until setSecureSignature is called.
    this.bSecureViewer = true;
    
    this.bUseComputeSig = bUseComputeSig;
  }
  
  public void setAliases(String[] sAliases) {
  
    this.sAliases = sAliases;
  }
  
  public String[] getAliases() {
  
    return sAliases;
  }
  
  public void setMSE(String sMSE) {
  
    this.sMSE = sMSE;
  }
  
  public String getMSE() {
  
    return sMSE;
  }
  
  public void setAlgorithm(String sAlgorithm) {
  
    this.sAlgorithm = sAlgorithm;
  }
  
  public void setSignatureKey(CardObject sigKey) {
  
    this.sigKey = sigKey;
  }
  
  public CardObject getSignatureCertificate() {
    return signatureCertificate;
  }
  
  public void setSignatureCertificate(CardObject signatureCertificate) {
    this.signatureCertificate = signatureCertificate;
  }
  
  public void setCACertificateChain(CardObject[] certificateChain) {
  
    this.certificateChain = certificateChain;
  }
  
  public CardObject[] getCACertificateChain() {
  
    return certificateChain;
  }
  
  /**
   * Linear, case-sensitive search that stops at the first match; setAliases must be called first
   * because sAliases is dereferenced, and a null element in it would throw.
   */
  public boolean isAlias(String sAlias) {
  
    boolean bIsAlias = false;
    
    for(int i=0; i<sAliases.length; i++)
      if(sAliases[i].equals(sAlias)) {
      
        bIsAlias = true;
        break;
      }
      
    return bIsAlias;
  }
  
  public CardObject getSigKey() {
  
    return sigKey;
  }
  
  public boolean useComputeSig() {
  
    return bUseComputeSig;
  }
  
  public void setSecureSignature(boolean bSecureSignature) {
  
    this.bSecureSignature = bSecureSignature;
  }
  
  public boolean getSecureSignature() {
  
    return bSecureSignature;
  }
  
  public void setSecureViewer(boolean bSecureViewer) {
  
    this.bSecureViewer = bSecureViewer;
  }
  
  public boolean useSecureViewer() {
  
    return bSecureViewer;
  }
  
  /**
   * Needs setSignatureKey first, since sigKey is dereferenced; returns null when the key has no
   * Protection.
   */
  public String getPINName() {
          
    Protection protection = sigKey.getProtection();
    
    if(protection != null)
      return protection.getName();
      
    return null;
  }
  
  public void setKeyUsage(int iKeyUsage) {
  
    this.iKeyUsage = iKeyUsage;
  }
  
  public int getKeyUsage() {
  
    return iKeyUsage;
  }
}
