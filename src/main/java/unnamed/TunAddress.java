package unnamed;

// The VPN interface's private net 10.0.n.0/24: the interface is .1, tun2socks' router .2
public class TunAddress {
    public final String address;
    private final String net;

    public TunAddress(int n) {
        net = "10.0." + n + ".";
        address = net + 1;
    }

    public int getPrefixLength() {
        return 24;
    }

    public String getGatewayAddress() {
        return net + 2;
    }
}
