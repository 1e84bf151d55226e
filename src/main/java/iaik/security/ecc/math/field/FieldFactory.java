package iaik.security.ecc.math.field;

import iaik.security.ecc.util.ClassProperties;

import java.math.BigInteger;

/**
 * This class is used to create objects, which implement the
 * {@link iaik.security.ecc.math.field.Field Field} interface and thus
 * represent a general finite field, as well as
 * {@link iaik.security.ecc.math.field.Value Value} objects, which implement a
 * special value of a field element.
 * 
 */
public abstract class FieldFactory {

    /**
     * This shared default is read and written only under the class lock, in both static accessors.
     */
    private static FieldFactory defaultFactory = null;
    
    /**
     * The string constant "FieldFactory" is used to specify the name of
     * the default FieldFactory object via the ClassProperties class.
     */
    public final static String CLASS_KEY = "FieldFactory";
    
    /**
     * The cached class object, filled on first use, is only used to reach FieldFactory's class
     * loader.
     */
    static Class factoryClass;

    
	/**
	 * Generates a binary field value, which can be used to initialize an
	 * element of a binary field.
	 * 
	 * @param values
	 *            The packed coefficients of the polynomial
	 * @return A new generated binary field value.
	 */
	public abstract Value getBinaryFieldValue(int[] values);

	/**
     * Generates a binary extension field GF(2**m), which is defined by the given
     * irreducible polynom. More information can be found in the IEEE P1363
     * standard, Appendix A.4.6. <BR>
     * The elements of the binary field are represented as coefficients of
     * a polynomial, which is stored as an integer array.<br>
     * Example (for a similar example see also {@link 
     * iaik.security.ecc.math.field.BinaryFieldValue#getValue BinaryFieldValue.getValue()})
     * <ol>
     * <li>The irreducible polynomial 
     * p(x)= x<sup>163</sup> + x<sup>7</sup> + x<sup>6</sup> + x<sup>3</sup> + 1,
     * which corresponds to the finite field GF(2**163) is has to be 
     * stored as <BR>
     * <code>new int[]{0x000000C9, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000008}</code></li>
     * </ol>
     * @param polycoef
     *            Defines the irreducible binary polynom.
     * @return Returns the coresponding binary field GF(2**m)
     */    
    public abstract BinaryField createBinaryField(int[] polycoef) throws FieldException;



	/**
	 * Generates a special prime field value, which can be used to initialize
	 * an element of a prime field.
	 * 
	 * @param value
	 *            A byte array containing the value
	 * @return A new generated prime field value.
	 */
	public abstract Value getPrimeFieldValue(byte[] value);

    /**
     * Generates a special prime field value, which can be used to initialize
     * an element of a prime field.
     * 
     * @param value
     *            A big integer value containing the value
     * @return A new generated prime field value.
     */
    public abstract Value getPrimeFieldValue(BigInteger value);

    /**
     * Generates a prime field, initialized with the given integer modulus.
     * 
     * @param modulus A BigInteger object containing the modulus.
     * @return the newly constructed PrimeField.
     */
    public abstract PrimeField createPrimeField(BigInteger modulus)
            throws FieldException;

    // resolves a class by name, used for the FieldFactory class literal
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            // A missing class becomes an Error, so this method never returns null.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
	/**
	 * @param defaultFactory_ The defaultFactory to set.
	 */
	public static synchronized void setDefaultFactory(FieldFactory defaultFactory_) {
        // Passing null clears the default, so the next getInstance loads the configured class
        // again.
        defaultFactory = defaultFactory_;
    }

	/**
	 * Returns the default factory. If none is set, the class configured under
	 * {@link #CLASS_KEY} in ClassProperties is loaded and instantiated.
	 */
	public static synchronized FieldFactory getInstance() throws FieldException {
        // The instance is created once and then returned on every call until setDefaultFactory
        // replaces it.
        if (defaultFactory == null) {
            try {
                // The class named under CLASS_KEY is loaded through FieldFactory's own class
                // loader. It needs a public no-argument constructor and must extend FieldFactory.
                defaultFactory = (FieldFactory) (factoryClass == null
                        ? (factoryClass = classForName("iaik.security.ecc.math.field.FieldFactory"))
                        : factoryClass).getClassLoader().loadClass(ClassProperties.getClassName(CLASS_KEY)).newInstance();
            } catch (Exception e) {
                // Any failure (no name, no class, no constructor, wrong type) becomes a
                // FieldException. defaultFactory stays null, so the next call tries again.
                throw new FieldException("FieldFactory.1");
            }
        }
        return defaultFactory;
    }

    /**
	 * The class constructor is protected: factories are created by subclasses.
	 */
    protected FieldFactory() {
    }

}
