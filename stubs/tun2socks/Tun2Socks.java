// Stand-in for the native tun2socks library, which no registry serves for this JVM and which needs a TUN device.
// start() takes the library's arguments and blocks until stop() is called; it moves no packets.
package tun2socks;

public final class Tun2Socks {
    private static boolean running;

    public static synchronized void start(int fd, int mtu, String router, String netmask, String socksServer,
                                          String udpgwServer, String dnsGateway, boolean transparentDns)
            throws InterruptedException {
        running = true;
        while (running) {
            Tun2Socks.class.wait();
        }
    }

    public static synchronized void stop() {
        running = false;
        Tun2Socks.class.notifyAll();
    }
}
