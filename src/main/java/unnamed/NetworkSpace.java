/*
 * Turns a list of included and excluded IPv4 nets into included routes only, split so that no
 * result overlaps an excluded net. getRoutes passes each included route to cutExcluded. That
 * method recurses on halves until a piece holds no excluded net or lies inside one. Included
 * routes are never merged with each other, so overlapping ones both appear.
 */
package unnamed;

import java.util.Vector;

// The VPN's routes: included nets with the excluded ones cut out
public class NetworkSpace {
    public Vector<Route> routes = new Vector<>();

    public static class Route {
        public final int address;
        public final int prefixLength;
        public final boolean included;

        public Route(CidrAddress cidr, boolean included) {
            this(cidr.address, cidr.prefixLength, included);
        }

        Route(int address, int prefixLength, boolean included) {
            this.address = address;
            this.prefixLength = prefixLength;
            this.included = included;
        }

        public String getAddress() {
            return (address >>> 24) + "." + (address >>> 16 & 255) + "." + (address >>> 8 & 255) + "." + (address & 255);
        }

        public boolean contains(Route other) {
            return prefixLength <= other.prefixLength && (other.address & CidrAddress.mask(prefixLength)) == address;
        }
    }

    public Vector<Route> getRoutes() {
        Vector<Route> result = new Vector<>();
        for (Route route : routes) {
            if (route.included) cutExcluded(route, result);
        }
        return result;
    }

    // adds route to result less every excluded net, splitting it in halves around each one it holds
    private void cutExcluded(Route route, Vector<Route> result) {
        for (Route excluded : routes) {
            if (excluded.included) continue;
            // A piece that lies wholly inside an excluded net is dropped.
            if (excluded.contains(route)) return;
            if (route.contains(excluded)) {
                int length = route.prefixLength + 1;
                cutExcluded(new Route(route.address, length, true), result);
                cutExcluded(new Route(route.address | 1 << (32 - length), length, true), result);
                return;
            }
        }
        result.add(route);
    }
}
