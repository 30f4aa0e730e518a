/*
 * Checks NetworkSpace.getRoutes in two cases: cutting one address out of the whole IPv4 space, and
 * dropping an included net that lies inside an excluded one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class NetworkSpaceTest {
    private static NetworkSpace.Route route(String address, int prefixLength, boolean included) {
        return new NetworkSpace.Route(new CidrAddress(address, prefixLength), included);
    }

    @Test
    public void excludedAddressIsCutOutOfEverything() {
        NetworkSpace space = new NetworkSpace();
        space.routes.add(route("0.0.0.0", 0, true));
        NetworkSpace.Route excluded = route("1.2.3.4", 32, false);
        space.routes.add(excluded);
        List<NetworkSpace.Route> routes = space.getRoutes();
        long covered = 0;
        for (NetworkSpace.Route r : routes) {
            assertFalse(r.getAddress() + "/" + r.prefixLength, r.contains(excluded));
            for (NetworkSpace.Route other : routes) assertTrue(r == other || !r.contains(other));
            // A /n route covers 2^(32-n) addresses, so the sum counts the space covered.
            covered += 1L << (32 - r.prefixLength);
        }
        // Cutting a /32 out of /0 leaves one sibling half at each length from 1 to 32, so 32
        // routes cover all but one address.
        assertEquals(32, routes.size());
        assertEquals((1L << 32) - 1, covered);
    }

    @Test
    public void includedNetInsideAnExcludedOneIsDropped() {
        NetworkSpace space = new NetworkSpace();
        space.routes.add(route("10.1.2.0", 24, true));
        space.routes.add(route("192.168.7.9", 32, true));
        space.routes.add(route("10.0.0.0", 8, false));
        List<NetworkSpace.Route> routes = space.getRoutes();
        assertEquals(1, routes.size());
        assertEquals("192.168.7.9", routes.get(0).getAddress());
    }
}
