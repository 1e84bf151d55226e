/*
 * Runs CssVerification.main, then checks that readCSS accepts a plain body rule with CRLF line
 * ends, tabs and trailing spaces, and refuses position, @import and a negative margin.
 */
package at.obviTor.secsign.viewer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CssVerificationTest {

    @Test
    void acceptsTheSampleSheetAndRefusesWhatTheViewerForbids() {
        CssVerification.main(new String[0]);
        assertTrue(new CssVerification("body\r\n{\r\n\tfont-family: serif;\r\n\tfont-size: medium;\r\n}  \r\n").readCSS());
        assertFalse(new CssVerification("body { position: absolute; }").readCSS());
        assertFalse(new CssVerification("@import url(http://127.0.0.1/x.css); body { color: red; }").readCSS());
        assertFalse(new CssVerification("p { margin-left: -5px; }").readCSS());
    }
}
