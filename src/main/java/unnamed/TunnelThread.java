/*
 * Runs the blocking Tun2Socks.start call on its own thread with the VPN interface's file
 * descriptor and the tunnel addresses. stopTunnel makes that call return. After that, run always
 * calls listener.onTunnelStopped, so listener must be set before the thread starts.
 */
package unnamed;

import android.os.ParcelFileDescriptor;

import renz.javacodez.vpn.service.SSHTunnelService;
import tun2socks.Tun2Socks;

// Runs tun2socks on the VPN interface until it is stopped, then tells the listener
public class TunnelThread extends Thread {
    public TunnelStateListener listener;
    private final ParcelFileDescriptor fd;
    private final int mtu;
    private final String router, netmask, socksServer, udpgwServer, dnsGateway;
    private final boolean transparentDns;

    public TunnelThread(SSHTunnelService service, ParcelFileDescriptor fd, int mtu, String router, String netmask,
                        String socksServer, String udpgwServer, String dnsGateway, boolean transparentDns) {
        this.fd = fd;
        this.mtu = mtu;
        this.router = router;
        this.netmask = netmask;
        this.socksServer = socksServer;
        this.udpgwServer = udpgwServer;
        this.dnsGateway = dnsGateway;
        this.transparentDns = transparentDns;
    }

    @Override
    public void run() {
        try {
            // Blocks until Tun2Socks.stop; the descriptor stays with the caller and is not closed
            // here.
            Tun2Socks.start(fd.getFd(), mtu, router, netmask, socksServer, udpgwServer, dnsGateway, transparentDns);
        } catch (InterruptedException ignored) {
        }
        listener.onTunnelStopped();
    }

    public void stopTunnel() {
        Tun2Socks.stop();
        // If start is blocked in an interruptible wait, the interrupt ends it with
        // InterruptedException, which run catches so that the listener still runs.
        interrupt();
    }
}
