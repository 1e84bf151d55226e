/*
 * Decides whether an X.509 chain reaches a certificate in a local trust store, and whether a
 * certificate carries a given e-mail address. CA or self-signed certificates are stored by subject
 * DN so they also serve as issuers, others by issuer and serial number. verifyChain walks the
 * chain with verifyPair, which returns true only for a trusted certificate and otherwise checks
 * validity, issuer CA status and signature, throwing on failure. Any exception makes the chain
 * untrusted.
 */
package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.IssuerAndSerialNumber;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.SubjectAltName;

import java.util.Enumeration;
import java.util.Hashtable;

public class TrustVerifier {

   /**
    * A second CA certificate with the same subject DN replaces the first.
    */
   protected Hashtable trustedCerts = new Hashtable();

   private static boolean debug = DebugCMS.getDebugMode() && TrustVerifier.debug;

   /**
    * Index 0 is the end entity, each next entry its issuer. E.g. for [leaf, intermediate, root]
    * with only root stored, leaf is checked against intermediate, intermediate against root, then
    * the self-issued root is found trusted.
    */
   public boolean verifyChain(X509Certificate[] x509certificates) {
      if (x509certificates == null)
         throw new NullPointerException("Cannot verify null cert chain!");
      try {
         int i = x509certificates.length;
         int index = 0;
         for (; index < i - 1; index++) {
            if (verifyPair(x509certificates[index], x509certificates[index + 1])) {
               if (debug)
                  System.out.println("TrustVerifier: Found a trusted certificate, returning true");
               return true;
            }
         }
         // An empty array fails here with an index exception, caught below as untrusted.
         X509Certificate x509certificate = x509certificates[i - 1];
         // A self-issued top certificate is checked against itself: its own signature is verified
         // and the CA test skipped.
         if (x509certificate.getSubjectDN().equals(x509certificate.getIssuerDN())) {
            if (verifyPair(x509certificate, x509certificate)) {
               if (debug)
                  System.out.println("TrustVerifier: Found a trusted certificate, returning true");
               return true;
            }
         } else {
            // Otherwise a stored CA with the top's issuer DN must have signed it, and being found
            // in the store makes it trusted.
            X509Certificate issuerCertificate = getTrustedIssuerCert(x509certificate);
            if (verifyPair(x509certificate, issuerCertificate)) {
               if (debug)
                  System.out.println("TrustVerifier: Found a trusted certificate, returning true");
               return true;
            }
            if (issuerCertificate != null && isTrustedCertificate(issuerCertificate)) {
               if (debug)
                  System.out.println("TrustVerifier: Found a trusted certificate, returning true");
               return true;
            }
         }
      } catch (Exception exception) {
         // Expired or badly signed certificates and non-CA issuers all end here as false.
         if (debug)
            System.out.println("TrustVerifier: Error verifying certificate chain: " + exception);
         return false;
      }
      // Both outcomes are false; the empty store only changes the debug message.
      if (size() == 0) {
         if (debug)
            System.out.println("TrustVerifier: No trusted certificates available, rejected.");
         return false;
      }
      if (debug)
         System.out.println("TrustVerifier: No trusted certificate found, rejected.");
      return false;
   }

   /**
    * When an issuer is given, it must be a CA or self-signed unless it is the same object, and
    * must have signed the certificate; success without trust returns false.
    */
   private boolean verifyPair(X509Certificate x509certificate, X509Certificate issuerCertificate)
         throws Exception {
      if (debug)
         System.out.println("Processing " + x509certificate.getSubjectDN());
      if (isTrustedCertificate(x509certificate)) {
         if (debug)
            System.out.println("Cert is trusted, done.");
         return true;
      }
      x509certificate.checkValidity();
      if (issuerCertificate != null) {
         if (issuerCertificate != x509certificate && !isCaOrSelfSigned(issuerCertificate))
            throw new Exception("Issuer certificate is not a CA certificate!");
         x509certificate.verify(issuerCertificate.getPublicKey());
      }
      return false;
   }

   public int size() {
      return trustedCerts.size();
   }

   /**
    * Whatever is stored under the key is dropped, even another certificate with the same subject
    * DN.
    */
   public boolean removeTrustedCertificate(X509Certificate x509certificate) {
      if (x509certificate == null)
         return false;
      try {
         Object object = null;
         if (trustedCerts.remove(x509certificate.getSubjectDN()) != null)
            return true;
         if (trustedCerts.remove(new IssuerAndSerialNumber(x509certificate)) != null)
            return true;
         return false;
      } catch (Exception exception) {
         return false;
      }
   }

   /**
    * When an entry exists under the subject DN, that entry alone decides by equality and the
    * issuer-and-serial key is not tried.
    */
   public boolean isTrustedCertificate(X509Certificate x509certificate) {
      if (x509certificate == null)
         throw new NullPointerException("Cannot check null certificate!");
      Object object = null;
      X509Certificate bySubject;
      if ((bySubject = ((X509Certificate) trustedCerts.get(x509certificate.getSubjectDN())))
            != null) {
         if (bySubject.equals(x509certificate))
            return true;
         return false;
      }
      X509Certificate byIssuerAndSerial;
      if ((byIssuerAndSerial = ((X509Certificate) trustedCerts
            .get(new IssuerAndSerialNumber(x509certificate)))) == null)
         return false;
      if (byIssuerAndSerial.equals(x509certificate))
         return true;
      return false;
   }

   /**
    * True for BasicConstraints with ca set, or a self-issued certificate whose signature verifies
    * with its own key; an unreadable extension is ignored.
    */
   private boolean isCaOrSelfSigned(X509Certificate x509certificate) {
      try {
         BasicConstraints basicconstraints = (BasicConstraints) x509certificate
               .getExtension(BasicConstraints.oid);
         if (basicconstraints != null && basicconstraints.ca())
            return true;
      } catch (X509ExtensionInitException x509extensioninitexception) {
      }
      if (x509certificate.getSubjectDN().equals(x509certificate.getIssuerDN())) {
         try {
            x509certificate.verify();
            return true;
         } catch (Exception exception) {
            return false;
         }
      }
      return false;
   }

   /**
    * Only entries stored by subject DN, the CA or self-signed ones, can be found; null otherwise.
    */
   public X509Certificate getTrustedIssuerCert(X509Certificate x509certificate) {
      X509Certificate issuerCertificate = ((X509Certificate) trustedCerts
            .get(x509certificate.getIssuerDN()));
      if (debug)
         System.out.println("Found trusted issuer cert.");
      return issuerCertificate;
   }

   public Enumeration getTrustedCertificates() {
      return trustedCerts.elements();
   }

   /**
    * An emailAddress in the subject DN decides alone by exact, case-sensitive match. Without it,
    * alternative names of type 1 are compared; email keeps the last one seen, so any such names
    * that don't match give false. A certificate with no address passes only if CA or self-signed.
    */
   public boolean checkEMail(String string, X509Certificate x509certificate) {
      Name name = (Name) x509certificate.getSubjectDN();
      String email = name.getRDN(ObjectID.emailAddress);
      if (email != null) {
         if (string.equals(email)) {
            if (debug)
               System.out.println("Email addresses correct!");
            return true;
         }
         if (debug)
            System.out.println("Email addresses do not match!");
         return false;
      }
      Object object = null;
      SubjectAltName subjectaltname;
      try {
         subjectaltname = (SubjectAltName) x509certificate
               .getExtension(SubjectAltName.oid);
      } catch (Exception exception) {
         subjectaltname = null;
      }
      if (subjectaltname != null) {
         GeneralNames generalnames = subjectaltname.getGeneralNames();
         if (generalnames != null) {
            Enumeration enumeration = generalnames.getNames();
            while (enumeration.hasMoreElements()) {
               GeneralName generalname = (GeneralName) enumeration.nextElement();
               if (generalname.getType() == 1) {
                  email = (String) generalname.getName();
                  if (string.equals(email)) {
                     if (debug)
                        System.out.println("Email addresses correct!");
                     return true;
                  }
               }
            }
         }
      }
      if (email == null) {
         if (isCaOrSelfSigned(x509certificate)) {
            if (debug)
               System.out.println("Ca cert must not contain an email!");
            return true;
         }
         if (debug)
            System.out.println("Missing email in certificate!");
         return false;
      }
      if (debug)
         System.out.println("Email addresses do not match!");
      return false;
   }

   public void addTrustedCertificate(X509Certificate x509certificate) {
      if (x509certificate == null)
         throw new NullPointerException("Cannot add a null certificate!");
      if (isCaOrSelfSigned(x509certificate))
         trustedCerts.put(x509certificate.getSubjectDN(), x509certificate);
      else
         trustedCerts.put(new IssuerAndSerialNumber(x509certificate), x509certificate);
   }
}
