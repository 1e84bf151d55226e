/*
 * Holds the process-wide codec and the default compression flag for point output. getInstance
 * builds the single instance once, using double-checked locking on this class object and a
 * volatile field. It installs a PointCoDecImpl before publishing the instance.
 */
package iaik.security.ecc.util;

public class PointFormatter {
    protected PointCoDec codec_ = null;
    protected int compressionMethods_;
    protected static volatile PointFormatter instance_ = null;

    static Class classForName(String str) {
        try {
            return Class.forName(str);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public void setDefaultCompressionMethod(int methods) {
        this.compressionMethods_ = methods;
    }

    public int getDefaultCompressionMethods() {
        return this.compressionMethods_;
    }

    public PointCoDec getPointCodec() {
        return this.codec_;
    }

    /**
     * Rejecting null means getPointCodec never returns null once a codec has been set.
     */
    public void setPointCoDec(PointCoDec coDec) {
        if (coDec == null) {
            throw new NullPointerException("PointCoDec mus not be null");
        }
        this.codec_ = coDec;
    }

    public static PointFormatter getInstance() {
        if (instance_ == null) {
            synchronized (classForName("iaik.security.ecc.util.PointFormatter")) {
                if (instance_ == null) {
                    PointFormatter formatter = new PointFormatter();
                    formatter.setPointCoDec(new PointCoDecImpl());
                    instance_ = formatter;
                }
            }
        }
        return instance_;
    }

    protected PointFormatter() {
        // Defaults to 1, the uncompressed flag of PointCoDec.
        this.compressionMethods_ = 1;
    }
}
