/*
 * Checks that findFreePort skips a port that a held socket already occupies.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

public class PortUtilsTest {
    @Test
    public void takenPortsAreSkipped() throws Exception {
        try (DatagramSocket taken = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            int port = taken.getLocalPort();
            // A range of one that holds only the taken port gives -1.
            assertEquals(-1, PortUtils.findFreePort(port, 1));
            int next = PortUtils.findFreePort(port, 100);
            // The taken port is skipped, so the result lies later in the range.
            assertTrue(next > port);
        }
    }
}
