/*
 * Holds one process-wide hook that DnsServer calls on each upstream socket before it connects; the
 * hook stays null until something assigns it.
 */
package unnamed;

import java.net.Socket;

// Lets the service keep its own sockets out of the VPN
public class SocketProtector {
    public interface Protector {
        boolean protect(Socket socket);
    }

    public static Protector protector;
}
