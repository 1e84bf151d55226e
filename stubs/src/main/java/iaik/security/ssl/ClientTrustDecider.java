// Stand-in for iSaSiLk's iaik.security.ssl.ClientTrustDecider: implemented by the program but never set on a
// context, so nothing calls it.
package iaik.security.ssl;

public interface ClientTrustDecider {
}
