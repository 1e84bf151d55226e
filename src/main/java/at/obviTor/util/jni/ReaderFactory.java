package at.obviTor.util.jni;

/**
 * getReader hands out Reader objects; releaseInstance deletes their native peer information, so
 * pair each reader obtained with it.
 */
public class ReaderFactory {

	private ReaderFactory() {}

    /**
     * @return smart card reader
     */
    public static native Reader getReader();
    /**
     * delete peer-information
     * @param reader : Reader object in Java code
     */
    public static native int releaseInstance(Reader reader);
}
