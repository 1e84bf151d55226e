// Stand-in for iSaSiLk's iaik.security.ssl.SSLCertificate: appears only in ClientTrustDecider implementations'
// signatures; nothing calls its members.
package iaik.security.ssl;

public class SSLCertificate {
}
