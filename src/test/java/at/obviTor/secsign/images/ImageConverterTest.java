/*
 * Runs the image converter's main on a GIF and checks its three outputs, named by the output
 * prefix plus "s", "b" and "64", against the source bytes; with only one argument, main must write
 * nothing.
 */
package at.obviTor.secsign.images;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageConverterTest {

    @Test
    void writesTheImageAsBytesAndBase64(@TempDir Path dir) throws Exception {
        Path gif = Path.of("config/images/icon.gif");
        String out = dir.resolve("icon").toString();
        ImageConverter.main(new String[] {gif.toString(), out});
        byte[] image = Files.readAllBytes(gif);
        String base64 = Files.readString(Path.of(out + "s"));
        // The MIME decoder accepts line breaks in the Base64 text.
        assertArrayEquals(image, Base64.getMimeDecoder().decode(base64));
        // the "b" and "64" files hold the bytes as Java array literals: "71, 73, 70, ..."
        assertTrue(Files.readString(Path.of(out + "b")).startsWith(image[0] + ", " + image[1] + ", " + image[2] + ", "));
        // Each character of the Base64 text appears in the "64" file as its int code.
        assertTrue(Files.readString(Path.of(out + "64")).startsWith((int) base64.charAt(0) + ", " + (int) base64.charAt(1) + ", "));
    }

    @Test
    void writesNothingWithoutBothArguments(@TempDir Path dir) throws Exception {
        ImageConverter.main(new String[] {dir.resolve("x").toString()});
        // The temporary directory must still be empty.
        assertFalse(Files.list(dir).findAny().isPresent());
    }
}
