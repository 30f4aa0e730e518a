/*
 * Checks DnsServer end to end on loopback. A UDP client sends a query, and the server first tries
 * an address with no listener. It then reaches a local TCP server playing the upstream and relays
 * that server's length-framed answer back over UDP.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import renz.javacodez.vpn.service.SSHTunnelService;

@RunWith(RobolectricTestRunner.class)
public class DnsServerTest {
    @Test
    public void udpQueryIsAnsweredByTheFirstUpstreamThatTakesTcp() throws Exception {
        SSHTunnelService service = Robolectric.buildService(SSHTunnelService.class).create().get();
        byte[] query = {1, 2, 3}, answer = {9, 8, 7, 6};
        byte[][] asked = new byte[1][];
        int[] protectedSockets = new int[1];
        // The protector counts its calls and always reports success, so the count shows how many
        // upstream sockets were tried.
        SocketProtector.protector = socket -> ++protectedSockets[0] > 0;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick free ports, and a backlog of 1 is enough for the single
        // connection.
        try (ServerSocket upstream = new ServerSocket(0, 1, loopback);
             DatagramSocket client = new DatagramSocket(0, loopback)) {
            // The upstream thread reads one length-prefixed query, keeps it in asked, and writes
            // the answer with its own two-byte length.
            new Thread(() -> {
                try (Socket s = upstream.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    asked[0] = new byte[in.readUnsignedShort()];
                    in.readFully(asked[0]);
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    out.writeShort(answer.length);
                    out.write(answer);
                } catch (Exception ignored) {
                }
            }).start();
            // A random start between 20000 and 39999, with 100 tries, makes a clash with other
            // runs less likely.
            int port = PortUtils.findFreePort(20000 + (int) (Math.random() * 20000), 100);
            // nothing listens on 127.0.0.2, so the first server refuses the connection
            DnsServer dns = new DnsServer(service, new String[]{"127.0.0.2", "127.0.0.1"}, upstream.getLocalPort(), "127.0.0.1", port);
            dns.start();
            // The timeout makes a lost reply fail the test after ten seconds rather than block it.
            client.setSoTimeout(10000);
            client.send(new DatagramPacket(query, query.length, loopback, port));
            DatagramPacket reply = new DatagramPacket(new byte[512], 512);
            client.receive(reply);
            dns.stop();
            // The 512-byte buffer is cut to the received length, four bytes here.
            assertArrayEquals(answer, Arrays.copyOf(reply.getData(), reply.getLength()));
            // asked matching query shows that the two-byte prefix was written and stripped as
            // expected.
            assertArrayEquals(query, asked[0]);
            // Two calls: one for the refused server and one for the server that answered.
            assertEquals(2, protectedSockets[0]);
        }
    }
}
