/*
 * TunnelThread calls this on its own thread once tun2socks returns, and it records that as one log
 * line through the service's logMessage.
 */
package unnamed;

import renz.javacodez.vpn.service.SSHTunnelService;

// Writes to the service log when tun2socks ends
public class TunnelStateListener {
    private final SSHTunnelService service;

    public TunnelStateListener(SSHTunnelService service) {
        this.service = service;
    }

    public void onTunnelStopped() {
        service.logMessage("tun2socks stopped");
    }
}
