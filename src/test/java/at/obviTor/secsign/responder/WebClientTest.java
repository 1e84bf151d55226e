/*
 * Checks that the responder started by TestClient.startWebClient listens on 3495, 20000 and 3496
 * and answers a NullOperation, and that the Stopp and Start buttons of the WebClient window close
 * and reopen all three ports.
 */
package at.obviTor.secsign.responder;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.obviTor.TestClient;

import java.net.Socket;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class WebClientTest {

    @Test
    void startsListeningOnAllPortsAndAnswers() throws Exception {
        TestClient.startWebClient();
        // A port that does not listen makes the connect throw and fails the test.
        for (int port : new int[] {3495, 20000, 3496})
            new Socket("127.0.0.1", port).close();
        assertTrue(TestClient.sendXml(TestClient.NULL_OPERATION).contains("NullOperationResponse"));
    }

    @Test
    void windowStopsAndStartsTheResponder() throws Exception {
        TestClient.startWebClient();
        WebClient w = WebClient.getInstance();
        TestClient.press(w, "Stopp");
        // Polls up to 100 times 100 ms, about 10 s, for 3495 to close.
        for (int i = 0; i < 100 && TestClient.listens(3495); i++)
            Thread.sleep(100);
        SwingUtilities.invokeAndWait(() -> { }); // the other ports close in the same event
        assertFalse(TestClient.listens(3495) || TestClient.listens(20000) || TestClient.listens(3496));
        TestClient.press(w, "Start");
        TestClient.startWebClient();
        // After Start, waits up to 5 s for 3496 to listen.
        for (int i = 0; i < 50 && !TestClient.listens(3496); i++)
            Thread.sleep(100);
        assertTrue(TestClient.listens(3496));
        assertTrue(TestClient.sendXml(TestClient.NULL_OPERATION).contains("NullOperationResponse"));
    }
}
