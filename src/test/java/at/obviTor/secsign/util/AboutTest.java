/*
 * Starts About.main on its own thread, waits up to 30 s for the About window, checks that its icon
 * finished loading, presses OK (the button text with its spaces, as written) and waits up to 5 s
 * for the window to hide.
 */
package at.obviTor.secsign.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import at.obviTor.TestClient;

import java.awt.MediaTracker;
import java.awt.Window;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class AboutTest {

    @Test
    void showsTheSplashImageAndClosesWithOk() throws Exception {
        new Thread(About::main).start();
        Window w = TestClient.awaitWindow(x -> x instanceof About, 30000);
        JLabel image = TestClient.find(w, JLabel.class, l -> l.getIcon() != null);
        assertEquals(MediaTracker.COMPLETE, ((ImageIcon) image.getIcon()).getImageLoadStatus());
        TestClient.press(w, "       OK        ");
        for (int i = 0; i < 100 && w.isShowing(); i++)
            Thread.sleep(50);
        assertFalse(w.isShowing());
    }
}
