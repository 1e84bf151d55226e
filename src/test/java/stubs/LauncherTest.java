/*
 * Puts a list of commands on System.in and starts Launcher.main with WebClient and -loginfo: an
 * unknown command, an empty line, the class name of About, setToForeground and showCAs. The test
 * then waits for the About window and its label, waits up to 30 s for a JDlgLdap window, and
 * checks that the WebClient window is showing.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.obviTor.TestClient;
import at.obviTor.secsign.admin.JDlgLdap;
import at.obviTor.secsign.responder.WebClient;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** The launcher's menu: the commands read after WebClient's start run inside the running program. */
class LauncherTest {

    @Test
    void menuRunsEntryPointsAndWindowCommandsInTheRunningProgram() throws Throwable {
        String commands = "noSuchCommand\n\nat.obviTor.secsign.util.About\nsetToForeground\nshowCAs\n";
        // Replaced before Launcher.main starts, since the commands are read from System.in.
        System.setIn(new ByteArrayInputStream(commands.getBytes(StandardCharsets.UTF_8)));
        Launcher.main(new String[] {WebClient.class.getName(), "-loginfo"});
        Window about = TestClient.awaitWindow("Informationen \u00fcber BDC obviTor");
        assertNotNull(TestClient.find(about, JLabel.class, l -> "BDC obviTor".equals(l.getText())));
        TestClient.awaitWindow(w -> w instanceof JDlgLdap, 30000);
        assertTrue(WebClient.getInstance().isShowing());
    }
}
