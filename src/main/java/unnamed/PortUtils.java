/*
 * Probes a range of loopback UDP ports by binding to each in turn and returns the first that
 * binds.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class PortUtils {
    // first of start..start+count-1 where a UDP socket can bind on loopback, else -1
    public static int findFreePort(int start, int count) {
        for (int port = start; port < start + count; port++) {
            try (DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress())) {
                // The probe socket closes on return, so the caller must bind the port itself.
                return port;
            } catch (IOException taken) {
            }
        }
        return -1;
    }
}
