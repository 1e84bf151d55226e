// Stand-in for iSaSiLk's iaik.security.ssl.SSLClientContext: the settings of a TLS client.
package iaik.security.ssl;

public class SSLClientContext extends SSLContext {
}
