package at.obviTor.secsign.viewer;

import at.obviTor.TestClient;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The viewer test mains show their sample data (HTML, text, XML) after the viewer's checks accepted it. */
class ViewerMainsTest {

    /**
     * Lets a main that throws checked exceptions be passed as a lambda.
     */
    interface Main {
        void run() throws Exception;
    }

    static void showAndClose(Main main, Class<? extends Window> viewer) throws Exception {
        // Runs the main off the test thread, so the test can wait for the window while the main
        // blocks.
        CompletableFuture<Void> f = CompletableFuture.runAsync(() -> {
            try {
                main.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Waits up to 30 s for a window of the given viewer class.
        Window w = TestClient.awaitWindow(viewer::isInstance, 30000);
        // closed as a user closes the window
        javax.swing.SwingUtilities.invokeAndWait(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
        // The main must end within 10 s of the close; an exception from it comes out wrapped in an
        // ExecutionException, a hang as a TimeoutException.
        f.get(10, TimeUnit.SECONDS);
    }

    @Test
    void viewerShowsTheSampleData() throws Exception {
        showAndClose(() -> Viewer.main(new String[0]), Viewer.class);
    }

    @Test
    void hashViewerShowsTheSampleData() throws Exception {
        showAndClose(() -> HashViewer.main(new String[0]), HashViewer.class);
    }
}
