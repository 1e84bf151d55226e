// Stand-in for iSaSiLk's iaik.security.ssl.SSLTransport: the connection handed to the ChainVerifier callbacks;
// the callers use none of its members.
package iaik.security.ssl;

public class SSLTransport {

  SSLTransport() {
  }
}
