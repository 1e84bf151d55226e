package at.obviTor.secsign.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;

/**
 * Creates temporary files whose names are built from a counter.
 */
public class TempFile {

	private static final Object tmpFileLock = new Object();

	private static int counter = -1;

	/**
	 * Creates a new empty file named prefix + counter + "." + suffix in the
	 * given directory; the suffix defaults to "tmp".
	 */
	public static File createTempFile(String prefix, String suffix,
			File directory) throws IOException {
		// A null directory makes the File relative to the working directory, as java.io.File
		// treats a null parent.
		if (prefix == null)
			throw new NullPointerException();
		if (prefix.length() <= 0)
			throw new IllegalArgumentException("Prefix string too short");
		if (suffix == null)
			suffix = "tmp";

		File tmpFile;

		synchronized (tmpFileLock) {
			System.getSecurityManager();

			// The existence check and creation happen under the lock, which orders only callers of
			// this class. A failed creation is reported to the caller.
			for (int i = 0;; ++i) {
				tmpFile = generateFile(prefix, suffix, directory);
				if (!tmpFile.exists()) {
					try {
						new FileWriter(tmpFile).close();
						break;
					} catch (IOException ex) {
						throw ex;
					}
				}
			}
		}
		return tmpFile;
	}

	private static File generateFile(String prefix, String suffix, File directory)
			throws IOException {
		// The first call seeds the counter with a random value from 0 to 65535, and it is
		// incremented before use. A seed of 4660 gives prefix4661.tmp.
		if (counter == -1) {
			Random rnd = new Random();
			counter = rnd.nextInt() & 0xffff;
		}
		counter++;
		return new File(directory, prefix +
				Integer.toString(counter) + "." + suffix);
	}

}
