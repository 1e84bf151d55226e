package iaik.security.ecc.parameter;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.spec.ECCParameterSpec;

import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps curve parameter sets in two lookup tables, one keyed by lower-cased name and one keyed by
 * OID string. Every name and the OID of a curve point to one shared spec object.
 */
public class ECCParameterFactory {
	
	private Hashtable oidTable;

	private Hashtable nameTable = new Hashtable();

	private static ECCParameterFactory instance;

	/**
	 * Fills the tables from the built-in prime curve list and then the binary curve list. Both use
	 * Hashtable.put, so a later entry with the same key replaces an earlier one, and binary curves
	 * win over prime curves on a clash.
	 */
	private void initialize() {
		// add prime field values
		for (int index = 0; index < ECCParameters.PRIME_NAMES.length; index++) {
			// One spec per curve is built here, before the name loop, so all its aliases refer to
			// the same object.
			ECCParameterSpec ps = new ECCParameterSpec(
					ECCParameters.PRIME_P[index], ECCParameters.PRIME_K[index],
					ECCParameters.PRIME_R[index], ECCParameters.PRIME_S[index],
					ECCParameters.PRIME_C[index], ECCParameters.PRIME_A[index],
					ECCParameters.PRIME_B[index],
					ECCParameters.PRIME_GX[index],
					ECCParameters.PRIME_GY[index],
					ECCParameters.PRIME_OIDS[index]);
			String[] names = ECCParameters.PRIME_NAMES[index];
			for (int i = 0; i < names.length; i++) {
				try {
					// Null slots in a name row are skipped. Each non-null name is registered again
					// together with the same OID, which just overwrites that OID entry with the
					// same spec.
					if (names[i] != null) {
						addParameter(names[i].toLowerCase(),
								ECCParameters.PRIME_OIDS[index], ps);
					}

				} catch (ECCException ex) {
					// Name and OID are never both null at this point, so addParameter has no
					// reason to throw here. Any failure is only printed and does not stop loading.
					ex.printStackTrace();
				}
			}
		}
		// add binary field values
		for (int index = 0; index < ECCParameters.BINARY_NAMES.length; index++) {
			ECCParameterSpec ps = new ECCParameterSpec(
					ECCParameters.BINARY_I[index], ECCParameters.BINARY_K[index],
					ECCParameters.BINARY_R[index], ECCParameters.BINARY_A[index],
					ECCParameters.BINARY_B[index],
					ECCParameters.BINARY_GX[index],
					ECCParameters.BINARY_GY[index],
					ECCParameters.BINARY_OIDS[index]);
			String[] names = ECCParameters.BINARY_NAMES[index];
			for (int i = 0; i < names.length; i++) {
				try {
					if (names[i] != null) {
						addParameter(names[i].toLowerCase(),
								ECCParameters.BINARY_OIDS[index], ps);
					}

				} catch (ECCException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the lower-cased names as stored, not the spelling from the curve lists.
	 */
	public Enumeration getNames() {
		return nameTable.keys();

	}

	/**
	 * Get the singleton ecc factory.
	 */
	public static synchronized ECCParameterFactory getInstance() {
		// The tables are filled before the instance is returned. Because this method is
		// synchronized, no caller sees a half-loaded factory.
		if (instance == null) {
			instance = new ECCParameterFactory();
			instance.initialize();
		}
		return (instance);
	}

	/**
	 * Lets allow access to the parameters via oid.
	 * 
	 * @param paramOID
	 *            the object identifier of the parameter. This is either the
	 *            parameter object identifier or the oid belonging to a thirt
	 *            party.
	 */
	public ECCParameterSpec getParameterByOID(String paramOID) {
		// Needs an exact string match and returns null for an unknown OID. Hashtable rejects a
		// null key with a NullPointerException.
		return ((ECCParameterSpec) oidTable.get(paramOID));
	}

	/**
	 * Lets allow access to the parameters via name.
	 * 
	 * @param paramName
	 *            the name of the parameter set, compared case-insensitively.
	 */
	public ECCParameterSpec getParameterByName(String paramName) {
		if (paramName == null) {
			throw new NullPointerException("Parameter name must not be null");
		}
		// Stored names were lower-cased with the same toLowerCase call, so "Name" and "NAME" find
		// the same entry.
		return ((ECCParameterSpec) nameTable.get(paramName.toLowerCase()));
	}

	/**
	 * Clears all known parameters.
	 */
	public void clearAll() {
		// The built-in curves are not reloaded afterwards, because getInstance only initializes
		// while the instance is still null.
		oidTable.clear();
		nameTable.clear();
	}

	/**
	 * Remove an ECC parameter.
	 * 
	 * @param oid -
	 *            the oid of the parameter to be removed.
	 */
	public ECCParameterSpec removeECCParameterbyOID(String oid) {
		// Only the OID entry goes. The same spec can still be reached by any of its names.
		return ((ECCParameterSpec) oidTable.remove(oid));
	}

	/**
	 * Remove an ECC parameter.
	 * 
	 * @param paramName
	 *            the parameter name we use for removing the parameterset.
	 */
	public ECCParameterSpec removeECCParameterbyName(String paramName) {
		// Only this one name goes. Other aliases and the OID entry still resolve to the spec. A
		// null name throws a NullPointerException from toLowerCase.
		return ((ECCParameterSpec) nameTable.remove(paramName.toLowerCase()));
	}

	/**
	 * Adds parameters for calculation in a prime field.
	 * 
	 * @param commonName
	 *            the name we can use to access the parameters.
	 * @param oid
	 *            the object identifier of the parameter. This is either the
	 *            parameter object identifier or the oid belonging to a thirt
	 *            party.
	 * @param p
	 *            prime.
	 * @param k
	 *            the cofactor.
	 * @param r
	 *            order of the generator point.
	 * @param s
	 *            order of the subgroup.
	 * @param c
	 *            the value stored as parameter c.
	 * @param a
	 *            parameter a of the elliptic curve.
	 * @param b
	 *            parameter b of the elliptic curve.
	 * @param gx
	 *            x coordinate of the generator point.
	 * @param gy
	 *            y coordinate of the generator point.
	 * @throws ECCException
	 */
	public void addECCParameter(String commonName, String oid, BigInteger p,
			BigInteger k, BigInteger r, BigInteger s, BigInteger c,
			BigInteger a, BigInteger b, BigInteger gx, BigInteger gy)
			throws ECCException {
		ECCParameterSpec ps = new ECCParameterSpec(p, k, r, s, c, a, b, gx, gy,
				oid);
		// commonName must not be null because it is lower-cased here. A null oid is allowed, and
		// then the spec can only be found by name. An existing entry under the same name or OID is
		// replaced.
		addParameter(commonName.toLowerCase(), oid, ps);
	}

	/**
	 * Adds parameters for calculation in a binary field.
	 * 
	 * @param commonName
	 *            the name we can use to access the parameters.
	 * @param oid
	 *            the object identifier of the parameter. This is either the
	 *            parameter object identifier or the oid belonging to a thirt
	 *            party.
	 * @param iArray
	 *            holds the positions of the terms defining the irreducible (
	 *            <code>x^m + x^?? + .. + x^?? + 1</code> ) characteristic
	 *            polynomial of the binary field.
	 * @param k
	 *            the cofactor.
	 * @param r
	 *            order of the generator point.
	 * @param aArray
	 *            holds the terms defining the parameter a.
	 * @param bArray
	 *            holds the terms defining the parameter b.
	 * @param gxArray
	 *            holds the terms defining the x coordinate of the generator
	 *            point.
	 * @param gyArray
	 *            holds the terms defining the y coordinate of the generator
	 *            point.
	 * @throws ECCException
	 */
	public void addECCParameter(String commonName, String oid, int[] iArray,
			BigInteger k, BigInteger r, int[] aArray, int[] bArray,
			int[] gxArray, int[] gyArray) throws ECCException {
		ECCParameterSpec ps = new ECCParameterSpec(iArray, k, r, aArray, bArray,
				gxArray, gyArray, oid);
		// Same key rules as the prime-field overload.
		addParameter(commonName.toLowerCase(), oid, ps);
	}

	/**
	 * Taking control over parameters in internal tables.
	 * 
	 * @param commonName
	 *            the name we can use to access the parameters.
	 * @param oidStr
	 *            the object identifier we can use to access the parameters.
	 * @param ps
	 *            the parameters of the elliptic curve.
	 * @throws ECCException
	 */
	private void addParameter(String commonName, String oidStr,
			ECCParameterSpec ps) throws ECCException {
		// At least one key is needed, otherwise the spec could not be found again.
		if (oidStr == null && commonName == null) {
			throw new ECCException("ECCParameterFactory.1"); //$NON-NLS-1$
		}
		if (commonName != null) {
			nameTable.put(commonName, ps);
		}
		if (oidStr != null) {
			oidTable.put(oidStr, ps);
		}
	}

	private ECCParameterFactory() {
		// Only oidTable is created here. nameTable is set up by its field initializer.
		oidTable = new Hashtable();
	}
}
