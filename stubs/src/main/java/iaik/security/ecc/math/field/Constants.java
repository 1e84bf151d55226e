// Stand-in for IAIK's iaik.security.ecc.math.field.Constants: the small BigInteger constants of the ECC arithmetic.
package iaik.security.ecc.math.field;

import java.math.BigInteger;

public class Constants {

  public static final BigInteger BIG_ZERO = BigInteger.ZERO;
  public static final BigInteger BIG_ONE = BigInteger.ONE;
  public static final BigInteger BIG_TWO = BigInteger.valueOf(2);
  public static final BigInteger BIG_THREE = BigInteger.valueOf(3);
  public static final BigInteger BIG_FOUR = BigInteger.valueOf(4);
  public static final BigInteger BIG_FIVE = BigInteger.valueOf(5);
  public static final BigInteger BIG_EIGHT = BigInteger.valueOf(8);
}
