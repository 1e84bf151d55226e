// Stand-in for IAIK's iaik.pkcs.pkcs7.SignerInfo: one signer of a PKCS#7 SignedData, as BouncyCastle read it.
package iaik.pkcs.pkcs7;

import org.bouncycastle.cms.SignerInformation;

public class SignerInfo {

  final SignerInformation signer;

  SignerInfo(SignerInformation signer) {
    this.signer = signer;
  }
}
