/*
 * Maps short exception keys to readable messages through one shared instance that is created on
 * the first getDescription call. Because loadFromFile is false, the constructor fills a Properties
 * table from two parallel arrays and never reads the file. Every later call only looks up the key
 * in that table.
 */
package iaik.security.ecc.util;

import java.io.FileInputStream;
import java.util.Properties;

public class ExceptionProperties {
    private static ExceptionProperties instance = null;
    protected static String PROPERTY_FILE_NAME = "Exceptions.Props";
    /**
     * Keys pair with descriptions by index, so both arrays must keep the same length and order. A
     * longer key array would make the constructor loop read past the end of descriptions.
     */
    private String[] propertyNames = {"SimpleFieldFactory.1", "FieldFactory.1", "ClassProperties.1", "ClassProperties.2", "SimpleECGroupFactory.1", "Transforms.1", "Transforms.2", "Transforms.3", "ECGroupFactory.1", "ECPoint.1", "ECPoint.2", "FieldException.1", "SquareRoot.1", "SquareRoot.2", "ECCParameterFactory.1", "Octet2Point.1", "Octet2Point.2", "Octet2Point.3", "Octet2Point.4", "ECCException.1"};
    private String[] descriptions = {"Please specify a correct creation parameter for the field", "Couldn't get an Instance of the specified field factory", "Couldn't load the property file: Classes.Props", "No implementing factory class specified", "Unknown or not yet implemented field id", "Invalid compressed point (square root doesn't exist)", "Point compression or hybrid form not supported", "Can't decompress point. Invalid y bit", "Couldn't get an instance of the group factory", "Unknown field id for point decompression", "Invalid EC Point", "irreducible is neiter trinomial nor pentamonial", "No square root algorithm implemented for this field", "Can't generate a Lucas sequence with k less or equal to", "You must specify either oid or ecc parameter name", "Invalid octet representation for the ec point", "Point not on the elliptic curve", "invalid octet string", "Can't find class for point decompression", "Parameter mustn't be null"};
    private Properties properties = null;
    private boolean loadFromFile = false;

    /**
     * Returns null for a key that is not in the table, as Properties.getProperty does. The fixed
     * fallback message is used only while the table is null.
     */
    private String lookup(String key) {
        if (this.properties != null) {
            return this.properties.getProperty(key);
        }
        return "Failed to open the property file\nNo further exception descriptions available";
    }

    public static String getDescription(String property) {
        if (instance == null) {
            instance = new ExceptionProperties();
        }
        return instance.lookup(property);
    }

    protected ExceptionProperties() {
        this.properties = new Properties();
        if (this.loadFromFile) {
            try {
                // The table is created before the load, so a failed read leaves it empty rather
                // than null, and later lookups return null instead of the fallback message.
                this.properties.load(new FileInputStream(PROPERTY_FILE_NAME));
                return;
            } catch (Exception e) {
                System.err.println("Failed to open the property file\nNo exception descriptions will be available");
                return;
            }
        }
        // Entry i of propertyNames becomes the key for entry i of descriptions, so index 0 maps
        // SimpleFieldFactory.1 to the creation-parameter message.
        for (int i = 0; i < this.propertyNames.length; i++) {
            this.properties.put(this.propertyNames[i], this.descriptions[i]);
        }
    }
}
