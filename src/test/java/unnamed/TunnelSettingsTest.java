/*
 * Checks formatForLog on a normal value, on a one-character value, which gets no stars, and on an
 * empty one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TunnelSettingsTest {
    @Test
    public void formatForLogMasksAllButTheFirstCharacter() {
        assertEquals("s*****", TunnelSettings.formatForLog("secret"));
        assertEquals("x", TunnelSettings.formatForLog("x"));
        assertEquals("", TunnelSettings.formatForLog(""));
    }
}
