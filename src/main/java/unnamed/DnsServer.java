/*
 * Listens for DNS queries on a UDP socket and forwards each one over TCP to the configured servers
 * in order until one answers, then sends that answer back to the address the query came from.
 * start binds the socket and runs the receive loop on a new thread, and stop closes the socket,
 * which ends the loop. Each upstream socket goes to SocketProtector before it connects, and
 * failures are written to the service log.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;

import renz.javacodez.vpn.service.SSHTunnelService;

// Answers DNS queries that come over UDP by asking the servers in turn over TCP, outside the VPN
public class DnsServer implements Runnable {
    public interface Callback {
    }

    public Callback callback;
    private final SSHTunnelService service;
    private final String[] servers;
    private final int serverPort;
    private final InetSocketAddress listenAddress;
    private DatagramSocket socket;

    public DnsServer(SSHTunnelService service, String[] servers, int serverPort, String listenAddress, int listenPort) {
        this.service = service;
        this.servers = servers;
        this.serverPort = serverPort;
        this.listenAddress = new InetSocketAddress(listenAddress, listenPort);
    }

    public void start() throws IOException {
        // Binding here, on the caller's thread, makes a taken address throw to the caller rather
        // than inside the loop.
        socket = new DatagramSocket(listenAddress);
        new Thread(this).start();
    }

    public void stop() {
        if (socket != null) socket.close();
    }

    @Override
    public void run() {
        // One 65535-byte buffer, the most a UDP datagram carries, is reused for every query, and
        // each answer is sent before the next receive overwrites it.
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            try {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                socket.receive(query);
                byte[] answer = ask(query);
                if (answer != null) socket.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
            } catch (IOException e) {
                // Closing the socket in stop makes receive throw, and the isClosed check keeps
                // that expected end out of the log.
                if (!socket.isClosed()) service.logMessage("DNS: " + e.getMessage());
            }
        }
    }

    private byte[] ask(DatagramPacket query) {
        for (String server : servers) {
            try (Socket upstream = new Socket()) {
                // SocketProtector.protector must be set before the first query, or this throws
                // NullPointerException.
                SocketProtector.protector.protect(upstream);
                upstream.connect(new InetSocketAddress(server, serverPort), 10000);
                upstream.setSoTimeout(10000);
                DataOutputStream out = new DataOutputStream(upstream.getOutputStream());
                // Over TCP each DNS message carries a two-byte length first, so a 3-byte query
                // goes out as 00 03 and then its three bytes; the answer is read back the same
                // way.
                out.writeShort(query.getLength());
                out.write(query.getData(), query.getOffset(), query.getLength());
                out.flush();
                DataInputStream in = new DataInputStream(upstream.getInputStream());
                byte[] answer = new byte[in.readUnsignedShort()];
                in.readFully(answer);
                return answer;
            } catch (IOException e) {
                // A failure moves on to the next server, and if every server fails, ask returns
                // null and the query gets no reply.
                service.logMessage("DNS " + server + ": " + e.getMessage());
            }
        }
        return null;
    }
}
