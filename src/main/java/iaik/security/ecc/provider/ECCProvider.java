package iaik.security.ecc.provider;

import java.security.Provider;
import java.security.Security;

/**
 * The Main ECC provider class.
 */
public final class ECCProvider extends Provider {

    /**
     * The service keys, the class name, algorithm name.
     */
    private final static String[] serviceKeys = {
        "Signature.ECDSA", //$NON-NLS-1$
        "Signature.RawECDSA", //$NON-NLS-1$
        "KeyPairGenerator.ECDSA", //$NON-NLS-1$
        "KeyFactory.ECDSA", //$NON-NLS-1$
        "Alg.Alias.Signature.ecdsa-with-SHA1", //$NON-NLS-1$
        "Alg.Alias.Signature.SHA1withECDSA", //$NON-NLS-1$
        "Alg.Alias.Signature.1.2.840.10045.4.1", //$NON-NLS-1$
        "Alg.Alias.KeyFactory.1.2.840.10045.2.1", //$NON-NLS-1$
        "KeyAgreement.ECDH", //$NON-NLS-1$
        "KeyAgreement.ECDHwithCofactor" //$NON-NLS-1$
    };

    /**
     * The array that keeps the statically loadable class names.
     */
    private final static String[] classNames = {
        "iaik.security.ecc.ecdsa.ECDSASignature", //$NON-NLS-1$
        "iaik.security.ecc.ecdsa.RawECDSA", //$NON-NLS-1$
        "iaik.security.ecc.ecdsa.ECDSAKeyPairGeneratorImpl", //$NON-NLS-1$
        "iaik.security.ecc.ecdsa.ECDSAKeyFactory", //$NON-NLS-1$
        "ECDSA", //$NON-NLS-1$
        "ECDSA", //$NON-NLS-1$
        "ECDSA", //$NON-NLS-1$
        "ECDSA", //$NON-NLS-1$
        "iaik.security.ecc.ecdh.ECDH", //$NON-NLS-1$
        "iaik.security.ecc.ecdh.ECDHwithCofactor", //$NON-NLS-1$
    };

    /**
     * The provider's name.
     */
    private static final String PROVIDER_NAME = "IAIK_ECC"; //$NON-NLS-1$

    /**
     * The provider's string description.
     */
    private static final String PROVIDER_INFO = "Support for ECDSA and ECDH"; //$NON-NLS-1$

    /**
     * The provider version.
     */
    private static final double VERSION = 2003.0612;

    /**
     * The flag to suppress the IAIK banner.
     */    
    private static boolean bannerSuppressed = false;

    /**
     * Registers a new instance of this provider.
     */
    public static void addAsProvider() {
	// Appends the provider at the lowest priority, after those already installed. Calling this
	// again adds no second copy if a provider with this name is already registered.
	Security.addProvider(new ECCProvider());
    }

    /**
     * Puts service names together with their implementations into this provider.
     */    
    private void putServices() {
	// serviceKeys and classNames are paired by index, so both arrays must keep the same length and
	// order. The trailing comma in classNames adds no element. Alias keys map to the algorithm
	// name "ECDSA", not to a class.
	for (int i=0; i<serviceKeys.length; i++) {
	    put(serviceKeys[i], classNames[i]);
	}
    }

    /**
     * Constructs a provider with the specified name and version.
     */
    public ECCProvider() {
        // The super call must come first. putServices then fills the property table that the JCA
        // reads.
        super(PROVIDER_NAME, VERSION, PROVIDER_INFO);
        putServices();
    }

    /**
     * Prints the banner unless it is suppressed.
     */
    static {
        // This runs once, when the class is loaded, not once per instance. The flag is already
        // false here because its initializer appears earlier in the class.
        if (!bannerSuppressed) {
            String ecc_copyright[] = {
                "***                                                                       ***",
                "***                    Welcome to the IAIK ECC Library                    ***",
                "***                    ECC Provider version " + VERSION + "                     ***",
                "***                                                                       ***",
                "*** This version of IAIK ECC is licensed for educational and research use ***",
                "*** and evaluation only. Commercial use of this software is prohibited.   ***",
                "*** For details please see http://vendor.example/sales/licences/.         ***",
                "*** This message does not appear in the registered commercial version.    ***",
                "***                                                                       ***",
                ""
            };
            for (int i=0; i<ecc_copyright.length; i++) {
                // Goes to standard error so that standard output stays free for program data.
                System.err.println(ecc_copyright[i]);
            }
        }
    }
}
